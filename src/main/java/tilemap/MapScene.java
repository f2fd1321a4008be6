package tilemap;

import KGame.GameCanvas;
import KGame.Graphics;
import KGame.Image;
import KGame.ResourceLoader;
import KGame.SaveStream;
import KGame.Utils;
import entity.Actor;
import focus.NavNode;
import focus.NodeRegistry;
import focus.Picker;
import game2.RoleSprites;
import script.Animator;
import script.CommandHandler;
import script.ScriptManager;

import java.io.IOException;
import java.util.Vector;

/**
 * The map engine: one map at a time, the party walking on it, and its events.
 *
 * A map named N is the text resource /map/N.txt (its first line "tileSetPack cellWidth cellHeight", then one
 * line per row of cells: '#' wall, '.' floor, a digit n an event tile running procedure "event" + n) and its
 * script /N.s. The party is NavNode's stack, the hero first; the events are Pickers in NodeRegistry's list.
 */
public final class MapScene {

    private CommandHandler handler;
    private String name;
    private TileMap map;
    private MapView view;
    private boolean[] blocked;
    private Animator script;
    /** The tile step the hero faces: fire runs the event there. */
    private int faceX;
    private int faceY = 1;
    /** True while the hero walks a step; on arrival the event under him runs. */
    private boolean stepping;

    /**
     * handler answers the unqualified commands of the map scripts (place the party, change map, music).
     */
    public MapScene(CommandHandler handler) {
        this.handler = handler;
    }

    /**
     * Reads map name's data, tile set and events and makes its view; returns name. It starts no script, so
     * it may run on game2.MapLoader's thread while the map is not drawn.
     */
    public String load(String name) {
        byte[][] data = ResourceLoader.loadBytes(new String[] { "/map/" + name + ".txt" });
        String[] lines = Utils.split(new String(data[0]), '\n');
        String[] head = Utils.split(lines[0].trim(), ' ');
        int cw = Integer.parseInt(head[1]);
        int ch = Integer.parseInt(head[2]);
        int cols = lines[1].trim().length();
        int rows = lines.length - 1;
        TileLayer layer = new TileLayer(cols, rows, cw, ch);
        blocked = new boolean[cols * rows];
        Vector events = NodeRegistry.getNodes();
        events.removeAllElements();
        for (int r = 0; r < rows; r++) {
            String line = lines[r + 1].trim();
            for (int c = 0; c < cols; c++) {
                char k = line.charAt(c);
                // Tile set 0 (stored as 1) frames 0 floor, 1 wall, 2 event.
                int cell = 0x1001;
                if (k == '#') {
                    cell = 0x1002;
                    blocked[r * cols + c] = true;
                } else if (k >= '0' && k <= '9') {
                    cell = 0x1003;
                    Picker p = new Picker();
                    p.setIndex(k - '0');
                    p.setPosition(c * cw + cw / 2, (r + 1) * ch);
                    events.addElement(p);
                }
                layer.cells[r * cols + c] = cell;
            }
        }
        map = new TileMap(new TileLayer[] { layer }, new TileSet[] { TileSet.fromResource(head[0]) });
        Actor.tileWidth = cw;
        Actor.tileHeight = ch;

        int sw = GameCanvas.getScreenWidth();
        int sh = GameCanvas.getScreenHeight();
        view = new MapView(map);
        // The wrap-around buffer holds one cell more than the screen in each direction.
        view.viewCols = sw / cw + 1;
        view.viewRows = sh / ch + 1;
        view.bufferWidth = view.viewCols * cw;
        view.bufferHeight = view.viewRows * ch;
        view.image = Image.create(view.bufferWidth, view.bufferHeight);
        view.canvas = view.image.getGraphics();
        view.setClip(sw, sh);
        this.name = name;
        return name;
    }

    /**
     * Starts the loaded map's script and runs its "main" procedure (which places the party).
     */
    public void start() {
        script = ScriptManager.getInstance().spawnOrReuse("/" + name + ".s", handler);
        script.call("main", false);
    }

    /**
     * Makes a new party of count members, all facing down; member i walks with RoleSprites sheet i + 1.
     */
    public void setParty(int count) {
        NavNode.getStack().removeAllElements();
        for (int i = 1; i <= count; i++) {
            NavNode n = new NavNode();
            n.setSprite(RoleSprites.getRoleSprite(i * 10 + 4));
            NavNode.push(n);
        }
        faceX = 0;
        faceY = 1;
        stepping = false;
    }

    /** Puts the whole party on one tile. */
    public void placeParty(int tx, int ty) {
        Vector party = NavNode.getStack();
        for (int i = 0; i < party.size(); i++) {
            ((NavNode) party.elementAt(i)).setTile(tx, ty);
        }
        stepping = false;
    }

    /**
     * One frame: the party walks; a held arrow key steps the hero to the next tile unless it is blocked, and
     * the followers step where the one ahead was. Fire runs the event on the faced tile; arriving on an event
     * tile runs its event.
     */
    public void update() {
        Vector party = NavNode.getStack();
        for (int i = 0; i < party.size(); i++) {
            ((NavNode) party.elementAt(i)).update();
        }
        NavNode hero = (NavNode) party.elementAt(0);
        if (hero.isWalking()) {
            return;
        }
        int tx = hero.getTileX();
        int ty = hero.getTileY();
        if (stepping) {
            stepping = false;
            runEvent(tx, ty);
            return;
        }
        int dx = 0;
        int dy = 0;
        int dir = 0;
        if (GameCanvas.isKeyRepeated(8200)) {
            dy = -1;
            dir = 6;
        } else if (GameCanvas.isKeyRepeated(16896)) {
            dy = 1;
            dir = 4;
        } else if (GameCanvas.isKeyRepeated(32800)) {
            dx = -1;
            dir = 5;
        } else if (GameCanvas.isKeyRepeated(65664)) {
            dx = 1;
            dir = 7;
        }
        if (dir != 0) {
            faceX = dx;
            faceY = dy;
            hero.setDirection(dir);
            if (!isBlocked(tx + dx, ty + dy)) {
                hero.moveFollowers(tx, ty);
                hero.startWalk();
                hero.walkTo(tx + dx, ty + dy);
                stepping = true;
            }
        } else if (GameCanvas.isKeyPressed(131136)) {
            runEvent(tx + faceX, ty + faceY);
        }
    }

    private boolean isBlocked(int tx, int ty) {
        TileLayer layer = map.getLayer(0);
        if (tx < 0 || ty < 0 || tx >= layer.width || ty >= layer.height) {
            return true;
        }
        return blocked[ty * layer.width + tx];
    }

    /** Runs the event whose Picker stands on tile tx, ty (at the tile's bottom-centre, as actors do). */
    private void runEvent(int tx, int ty) {
        int px = tx * Actor.tileWidth + Actor.tileWidth / 2;
        int py = (ty + 1) * Actor.tileHeight;
        Vector events = NodeRegistry.getNodes();
        for (int i = 0; i < events.size(); i++) {
            Picker p = (Picker) events.elementAt(i);
            if (p.getX() == px && p.getY() == py) {
                script.call("event" + p.getIndex(), false);
                return;
            }
        }
    }

    /**
     * Draws the map with the view centred on the hero (kept inside the map), then the party, the hero on top.
     */
    public void paint(Graphics g) {
        Vector party = NavNode.getStack();
        NavNode hero = (NavNode) party.elementAt(0);
        TileLayer layer = map.getLayer(0);
        int ox = clamp(hero.getX() - GameCanvas.getScreenWidth() / 2,
                layer.width * layer.cellWidth - GameCanvas.getScreenWidth());
        int oy = clamp(hero.getY() - layer.cellHeight / 2 - GameCanvas.getScreenHeight() / 2,
                layer.height * layer.cellHeight - GameCanvas.getScreenHeight());
        view.setOffset(ox, oy);
        view.updateView();
        view.render(g);
        g.resetClip();
        for (int i = party.size() - 1; i >= 0; i--) {
            ((NavNode) party.elementAt(i)).paint(g, ox, oy);
        }
    }

    private static int clamp(int v, int max) {
        if (v > max) {
            v = max;
        }
        return v < 0 ? 0 : v;
    }

    /**
     * Saves the map name and every party member's tile in the record store "map" + slot.
     */
    public void saveState(String slot) {
        SaveStream.delete("map" + slot);
        SaveStream s = new SaveStream();
        try {
            s.open("map" + slot, 6);
            s.writeString(name);
            Vector party = NavNode.getStack();
            s.writeInt(party.size());
            for (int i = 0; i < party.size(); i++) {
                NavNode n = (NavNode) party.elementAt(i);
                s.writeInt(n.getTileX());
                s.writeInt(n.getTileY());
            }
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the map saved under slot and puts the party back on its tiles; the map script starts without
     * running "main". A slot never saved changes nothing.
     */
    public void loadState(String slot) {
        SaveStream s = new SaveStream();
        if (!s.open("map" + slot, 1)) {
            return;
        }
        try {
            load(s.readString());
            setParty(s.readInt());
            Vector party = NavNode.getStack();
            for (int i = 0; i < party.size(); i++) {
                ((NavNode) party.elementAt(i)).setTile(s.readInt(), s.readInt());
            }
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        script = ScriptManager.getInstance().spawnOrReuse("/" + name + ".s", handler);
    }
}
