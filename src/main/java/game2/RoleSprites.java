/*
 * Loads a role's sprite or image from one of three sheets under /syspic.
 */
package game2;

public final class RoleSprites
{
    public static KGame.Sprite getRoleSprite( int role )
    {
        // The tens digit picks the sheet and the units digit picks the action, so role 23 loads
        // sheet 2 with action 3. Roles outside 10 to 39 return null.
        int sheet = role / 10;
        switch ( sheet )
        {
            case 1:
                KGame.Sprite sprite = new KGame.Sprite("/syspic/zhujuespx.sprite", "/syspic/zhujuespx1.png", null, null);
                sprite.setAction( role - sheet * 10 );
                return sprite;
            case 2:
                KGame.Sprite sprite2 = new KGame.Sprite("/syspic/zhujuespx.sprite", "/syspic/zhujuespx2.png", null, null);
                sprite2.setAction( role - sheet * 10 );
                return sprite2;
            case 3:
                KGame.Sprite sprite3 = new KGame.Sprite("/syspic/zhujuespx.sprite", "/syspic/zhujuespx3.png", null, null);
                sprite3.setAction( role - sheet * 10 );
                return sprite3;
        }
        return null;
    }

    /**
     * Takes a sheet number from 1 to 3 rather than a role code, and any other value returns null.
     */
    public static KGame.Image getRoleImage( int role )
    {
        switch ( role )
        {
            case 1:
                return KGame.Image.load( "/syspic/zhujuespx1.png" );
            case 2:
                return KGame.Image.load( "/syspic/zhujuespx2.png" );
            case 3:
                return KGame.Image.load( "/syspic/zhujuespx3.png" );
        }
        return null;
    }
}
