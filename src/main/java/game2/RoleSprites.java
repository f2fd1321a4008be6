package game2;

public final class RoleSprites
{
    /**
     * The tens digit of role picks the sheet (1 to 3), and the units digit picks the action. For
     * example, 23 loads zhujuespx2.png with action 3. Any other tens digit, including a role below
     * 10, returns null.
     */
    public static KGame.Sprite getRoleSprite( int role )
    {
        int assignment = role / 10;
        switch ( assignment )
        {
            case 1:
                KGame.Sprite sprite = new KGame.Sprite("/syspic/zhujuespx.sprite", "/syspic/zhujuespx1.png", null, null);
                sprite.setAction( role - assignment * 10 );
                return sprite;
            case 2:
                KGame.Sprite sprite2 = new KGame.Sprite("/syspic/zhujuespx.sprite", "/syspic/zhujuespx2.png", null, null);
                sprite2.setAction( role - assignment * 10 );
                return sprite2;
            case 3:
                KGame.Sprite sprite3 = new KGame.Sprite("/syspic/zhujuespx.sprite", "/syspic/zhujuespx3.png", null, null);
                sprite3.setAction( role - assignment * 10 );
                return sprite3;
        }
        return null;
    }

    /**
     * Here role is the sheet number itself, 1 to 3. Anything else returns null.
     */
    public static KGame.Image getRoleImage( int role )
    {
        switch ( role )
        {
            case 1:
                KGame.Image image = KGame.Image.load( "/syspic/zhujuespx1.png" );
                return image;
            case 2:
                KGame.Image image2 = KGame.Image.load( "/syspic/zhujuespx2.png" );
                return image2;
            case 3:
                KGame.Image image3 = KGame.Image.load( "/syspic/zhujuespx3.png" );
                return image3;
        }
        return null;
    }
}
