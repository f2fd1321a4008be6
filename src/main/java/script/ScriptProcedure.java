package script;

/**
 * 脚本过程，包含编译后的字节码指令块。
 */
public final class ScriptProcedure {

    /** 过程名称 */
    String name;

    /** 过程标识 */
    int id;

    /** 编译后的字节码指令块 */
    byte[][] chunks;
}
