package tilemap;

/**
 * A map's layers (0 ground, 1 overlay) and the tile sets its cells name.
 */
public final class TileMap {

    private TileLayer[] layers;
    private TileSet[] tileSets;

    TileMap(TileLayer[] layers, TileSet[] tileSets) {
        this.layers = layers;
        this.tileSets = tileSets;
    }

    public final TileLayer getLayer(int i) {
        return layers[i];
    }

    public final TileSet getTileSet(int i) {
        return tileSets[i];
    }
}
