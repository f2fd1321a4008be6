/*
 * Paints the battle screen: a background image, an optional animated effect sprite, and a bottom
 * panel 80 pixels tall with an inset frame image. The public static paths pick the assets that
 * load() reads, so they are set before load() runs. draw() is called per frame after load();
 * startShake() raises a flag that draw() consumes and clears, so shaking continues only while
 * startShake() precedes each draw.
 */
package battle2;

import KGame.Graphics;
import KGame.Image;
import KGame.Sprite;
import KGame.GameCanvas;

import game2.GameMain;
import game2.TextUtil;

import ui.ButtonPainter;

public final class BattleHud {
    private Image background;
    private Image bottomBar;
    private ButtonPainter panelPainter;
    private int offsetX;
    private int offsetY;
    private int baseY;
    private int homeY;
    private int frame;
    private boolean shaking;
    public static String bgImagePath = "/fightUI/shandong.png";
    public static String frameImagePath = "/fightUI/sdkuang.png";
    public static String effectSpritePath = "/fightUI/huo.sprite";
    public static String effectImagePath = "/fightUI/huo.png";
    private Sprite sprite = null;
    private String loadedPath;

    public BattleHud() {
        this.panelPainter = new ButtonPainter();
        this.panelPainter.load("/fightUI/kuang.ini");
        this.bottomBar = GameMain.hudFrameImage;
    }

    public final void load() {
        // loadedPath starts null, so the first call always loads; later calls reload the
        // background only when bgImagePath has changed.
        if (!bgImagePath.equals(this.loadedPath)) {
            this.background = null;
            this.background = Image.load(bgImagePath);
            this.loadedPath = bgImagePath;
        }
        System.out.println(" bgSpxSprite   " + effectSpritePath);
        // An empty effect path leaves no sprite, and draw() then skips the effect.
        if (effectSpritePath.equals("")) {
            this.sprite = null;
        } else {
            this.sprite = TextUtil.loadSprite(effectSpritePath, effectImagePath);
        }
        this.offsetX = 0;
        this.offsetY = -2;
        this.baseY = 0;
        this.homeY = -2;
    }

    /**
     * load() does not recreate the panel painter, so draw() needs a new instance after release().
     */
    public final void release() {
        this.background = null;
        this.bottomBar = null;
        this.panelPainter.release();
        this.panelPainter = null;
        this.sprite = null;
    }

    public final void draw(Graphics g) {
        g.drawImage(this.background, this.offsetX, this.offsetY, 0);
        if (this.sprite != null) {
            this.sprite.nextFrame();
            this.sprite.draw(g, 10, this.offsetY + 90);
        }
        // The panel fills the bottom 80 pixels, and the frame image sits 4 pixels in from its left
        // and top.
        int y = GameCanvas.getScreenHeight() - 80;
        g.drawImage(this.bottomBar, 4, y + 4, 0);
        this.panelPainter.paint(g, 0, y, GameCanvas.getScreenWidth(), 80, 0);
        // While shaking, the background alternates 2px above and below its resting position.
        if (this.shaking) {
            // With homeY at -2, even frames set offsetY to 0 and odd frames to -4; the new offset
            // appears on the next draw, since the background was already painted.
            this.frame++;
            if (this.frame % 2 == 0) {
                this.offsetY = this.homeY + 2;
            } else {
                this.offsetY = this.homeY - 2;
            }
        } else if (this.offsetY != this.homeY) {
            this.offsetX = 0;
            this.offsetY = this.homeY;
        }
        this.shaking = false;
    }

    public final void startShake() {
        this.shaking = true;
    }
}
