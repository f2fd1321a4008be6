package script;

/**
 * 脚本标签项，记录名称及其对应的整数值。
 */
public final class ScriptSymbol {

    /** 标签名 */
    public String name;

    /** 标签对应的整数值 */
    public int index;
}
