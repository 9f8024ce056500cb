/*
 * Reads a binary map resource into tilesets, tile layers, object placements and rectangular
 * hotspots. It keeps per-map hotspot tables that outlive a single load and can be saved and
 * restored as bytes, answers collision, trigger and talk queries against those hotspots, and draws
 * the map through a wrapping off-screen tile buffer. mapId must be set before loadMap, because it
 * indexes every per-map table, and loadMap must run before paint or any query. setCamera, scroll
 * and the setters move the camera; paint then redraws only the tile strips that came into view,
 * copies the buffer to the screen and draws objects on top.
 */
package unnamed;

import com.game.GameData;
import com.game.GraphicsUtil;
import com.game.ImageCache;
import com.game.Monster;
import com.game.Npc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * 当前地图ID
     */
    public byte mapId;

    /**
     * Counts the string-less hotspot sections read since the map section began. At 1, the next
     * section's entries are filed into allEntries through insertStatic and become the active list;
     * at any later value they go into sortedEntries. readEntries raises it after each such
     * section.
     */
    private byte loadPass;
    private ImageCache imageCache;

    // 地图瓦片数据
    private FrameSequence[] tilesets;
    public Marker[] objects;
    /**
     * Indexed [layer][row][col]; only layer 0 is drawn by drawTiles.
     */
    private short[][][] tiles;
    // 对象数据
    private short[] objectTypes;
    /**
     * Parallel to objectTypes: index k of the three arrays describes one placed object, with (x,
     * y) as the point drawObjects anchors its image's bottom-left corner to, in map pixels.
     */
    private short[] objectXs;
    private short[] objectYs;

    /**
     * Hotspots from a section whose hasStrings flag is true; they keep every label string and are
     * searched first by the collision and trigger queries.
     */
    private Hotspot[] staticEntries;
    /**
     * Working list for the current map. After most changes it is rebuilt as a copy of allEntries
     * for the map, so it is ascending by id; on a first load it holds the entries in file order,
     * and addSpot appends to its end.
     */
    public Hotspot[] activeEntries;

    /**
     * Per-map hotspot tables, 100 maps by 100 slots, each row kept ascending by id by
     * insertStatic; entryCounts holds how many slots of each row are in use. release does not
     * clear them, so a later visit to the same mapId reuses them.
     */
    private Hotspot[][] allEntries;
    /**
     * Second per-map table with 10 slots per map, filled by the string-less hotspot sections after
     * the first one and also kept ascending by id; sortedCounts holds the fill. talkSpotAt
     * searches it.
     */
    private Hotspot[][] sortedEntries;
    // 地图尺寸
    private int mapCols;
    private int mapRows;
    private int reserved2 = 0;
    // 视图参数
    private int reserved = 0;
    /**
     * View size in pixels; together with tileWidth and tileHeight it fixes the tile buffer's size
     * and the span of tiles paint draws.
     */
    private int viewWidth = 240;
    private int viewHeight = 320;
    // 渲染状态
    private int topTileRow;
    private int leftTileCol;
    private int clampedRow;
    private int clampedCol;
    // 瓦片尺寸
    private int tileWidth;
    private int tileHeight;

    /**
     * Taken from the current hotspot section; readEntries uses it to decide how labels are parsed
     * and where entries are filed.
     */
    private boolean hasStrings;

    private Hotspot[] visibleEntries;
    /**
     * Scratch reference to the entry being edited; refreshEntries, updateSpot and setEntryText
     * reset it to null when done.
     */
    private Hotspot current;

    /**
     * Empty, so String.valueOf(prefix) + n yields just the decimal digits of n, e.g. 42 becomes
     * "42".
     */
    private String prefix = "";

    private Monster[] monsters;
    public byte extraCount;
    public int[] extraValuesA = new int[3];
    public int[] extraValuesB = new int[3];
    public byte[] extraTypes = new byte[3];
    // 双缓冲相关
    private int lastLeft;
    private int lastRight;
    private int lastTop;
    private int lastBottom;
    private boolean needsRedraw;
    /**
     * Off-screen tile cache used as a torus: drawTiles puts tile (col, row) at (col*tileWidth mod
     * width, row*tileHeight mod height), so scrolling only needs the newly exposed strips drawn.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private int drawX;
    private int drawY;
    private ImageFrame currentTile;
    /**
     * Top-left corner of the view in map pixels.
     */
    private int cameraX;
    private int cameraY;

    /**
     * Number of used slots in each row of allEntries, one per mapId.
     */
    private int[] entryCounts = new int[100];

    /**
     * Number of used slots in each row of sortedEntries.
     */
    private byte[] sortedCounts = new byte[100];

    /**
     * Allocates the fixed tables up front. mapId and every mapIndex argument must therefore stay
     * below 100, and one map holds at most 100 entries in allEntries and 10 in sortedEntries.
     */
    public TileMap() {
        this.allEntries = new Hotspot[100][100];
        this.sortedEntries = new Hotspot[100][10];
        this.imageCache = ImageCache.getInstance();
    }

    /**
     * Parses a resource made of named sections: an int header, an optional tileset section, then a
     * map section. The map section's body is a stream of marker bytes, each followed by its data
     * and ending at marker 0. A read error is printed and parsing stops there, but the tile buffer
     * is still rebuilt from whatever tile size was read.
     */
    public final void loadMap(String mapDir) {
        try {
            InputStream mapFile = this.getClass().getResourceAsStream(mapDir);
            DataInputStream mapStream = new DataInputStream(mapFile);
            int objectCount;
            // The leading int is read and discarded.
            mapStream.readInt();
            String sectionName = mapStream.readUTF();
            int frameCount;
            ImageFrame[] frames;
            int i;
            if (sectionName.equalsIgnoreCase("tileset")) {
                byte tilesetCount;
                // The stored count is one more than the number of tilesets that follow; a stored 3
                // means two tilesets.
                this.tilesets = new FrameSequence[(tilesetCount = (byte)(mapStream.readByte() - 1))];
                
                for(int set = 0; set < tilesetCount; ++set) {
                    String tilesetDir = mapStream.readUTF();
                    // Each tileset names a directory and a frame count. Each frame then supplies
                    // its tile order number, an image name loaded from that directory through the
                    // cache, and the transform used when it is drawn.
                    frames = new ImageFrame[frameCount = mapStream.readShort()];

                    for(i = 0; i < frameCount; ++i) {
                        short order = mapStream.readShort();
                        String imageName = mapStream.readUTF();
                        Image image = this.imageCache.loadImage(tilesetDir, imageName);
                        int transform = mapStream.readInt();
                        frames[i] = new ImageFrame(image, order, transform);
                    }

                    this.tilesets[set] = new FrameSequence(frames);
                }
            }
            // The map section header must follow; if the name differs, nothing more is parsed and
            // only the buffer is rebuilt.
            if (mapStream.readUTF().equalsIgnoreCase("map")) {
                this.mapCols = mapStream.readInt();
                this.mapRows = mapStream.readInt();
                this.tileWidth = mapStream.readByte();
                
                this.tileHeight = mapStream.readByte();
                byte layerCount = mapStream.readByte();
                // Two header bytes are read and ignored.
                mapStream.readByte();
                mapStream.readByte();
                // Layers are sized from the header and each -6 marker fills the next one, so the
                // file must hold no more -6 sections than layerCount.
                this.tiles = new short[layerCount][this.mapRows][this.mapCols];
                // An empty array rather than null, so drawObjects still works on a map with no
                // object section.
                this.objectTypes = new short[0];
                byte tileLayer = 0;
                byte objectLayer = 1;
                // Reset on every load, so the first string-less hotspot section of this map is the
                // one that becomes the active list.
                this.loadPass = 1;

                byte sectionMarker;
                // Marker -6 is a tile layer, -5 an object section and -4 a hotspot section; other
                // nonzero bytes carry no data here and are passed over one at a time.
                while((sectionMarker = mapStream.readByte()) != 0) {
                    if (sectionMarker == -6) {
                        // Row-major: all columns of row 0, then row 1, one short per tile id.
                        for(int row = 0; row < this.mapRows; ++row) {
                            for(int col = 0; col < this.mapCols; ++col) {
                                this.tiles[tileLayer][row][col] = mapStream.readShort();
                            }
                        }
                        
                        ++tileLayer;
                    } else if (sectionMarker == -5) {
                        // Object sections alternate. The first fills objectTypes, objectXs and
                        // objectYs (x, y, type per object); the second builds Marker objects (x,
                        // y, tile id resolved through findTile). The counter then returns to 1, so
                        // a third section would refill the first kind.
                        objectCount = mapStream.readInt();
                        if (objectLayer == 1) {
                            this.objectTypes = new short[objectCount];
                            this.objectXs = new short[objectCount];
                            this.objectYs = new short[objectCount];

                            for(int obj = 0; obj < objectCount; ++obj) {
                                this.objectXs[obj] = mapStream.readShort();
                                this.objectYs[obj] = mapStream.readShort();
                                this.objectTypes[obj] = mapStream.readShort();
                            }
                            ++objectLayer;
                        } else if (objectLayer == 2) {
                            this.objects = new Marker[objectCount];
                            for(int obj = 0; obj < objectCount; ++obj) {
                                short markerX = mapStream.readShort();
                                short markerY = mapStream.readShort();
                                short tileId = mapStream.readShort();
                                this.objects[obj] = new Marker(markerX, markerY, this.findTile(tileId));
                            }
                            objectLayer = 1;
                        }
                    } else if (sectionMarker == -4) {
                        
                        // True means the entries carry full label strings and go to staticEntries;
                        // false means they belong to the per-map tables.
                        this.hasStrings = mapStream.readBoolean();
                        if (this.hasStrings) {
                            this.staticEntries = this.readEntries(mapStream);
                        } else if (this.entryCounts[this.mapId] == 0) {
                            // First visit to this mapId (nothing stored yet): the first
                            // string-less section becomes the active list and is recorded in
                            // allEntries. Later sections are read only to fill sortedEntries, and
                            // the returned array is dropped.
                            if (this.loadPass == 1) {
                                this.activeEntries = this.readEntries(mapStream);
                            } else {
                                this.readEntries(mapStream);
                            }
                        } else {
                            // the entries recorded for this map stand for the file's: pass over its bytes
                            for(i = mapStream.readInt(); i > 0; --i) {
                                // Eleven bytes are the five shorts and the kind byte of one entry,
                                // the same fields readEntries reads before the label count.
                                mapStream.skipBytes(11);
                                // Each label is stored as a pair of UTF strings, so a count of 3
                                // means six strings to pass over.
                                for(int j = mapStream.readInt() * 2; j > 0; --j) {
                                    mapStream.readUTF();
                                }
                            }
                            // Copies references, so edits made through activeEntries also change
                            // the stored table.
                            this.activeEntries = new Hotspot[this.entryCounts[this.mapId]];
                            for(i = 0; i < this.entryCounts[this.mapId]; ++i) {
                                this.activeEntries[i] = this.allEntries[this.mapId][i];
                            }
                        }
                    }
                }

            }
            mapStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after success and failure alike; needsRedraw makes the next paint fill the whole
        // visible range into the new buffer.
        this.buffer = null;
        this.bufferGraphics = null;
        this.needsRedraw = true;
        // Two tiles larger each way than the whole tiles that fit the view. With 16-pixel tiles
        // and a 240x320 view it is (15+2)*16 = 272 by (20+2)*16 = 352 pixels, exactly the 17
        // columns and 22 rows paint can need at once.
        this.buffer = Image.createImage((this.viewWidth / this.tileWidth + 2) * this.tileWidth, (this.viewHeight / this.tileHeight + 2) * this.tileHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * Reads one hotspot section body: a count, then per entry id, x, y, width, height, kind, and a
     * label count followed by that many pairs of UTF strings, of which only the second of each
     * pair is kept. Where each entry is also filed depends on hasStrings and loadPass.
     */
    private Hotspot[] readEntries(DataInputStream stream) throws IOException {
        Hotspot[] entries = new Hotspot[stream.readInt()];

        for(int index = 0; index < entries.length; ++index) {
            short id = stream.readShort();
            short x = stream.readShort();
            short y = stream.readShort();
            short width = stream.readShort();
            short height = stream.readShort();
            byte kind = stream.readByte();
            int labelCount = stream.readInt();
            String[] labels = new String[0];
            // With strings every pair becomes a label; a count of 2 yields two labels.
            if (this.hasStrings) {
                if (labelCount != 0) {
                    labels = new String[labelCount];
                    for(int j = 0; j < labelCount; ++j) {
                        stream.readUTF();
                        labels[j] = stream.readUTF();
                    }
                }
            } else if (labelCount != 0) {
                // 第一个值作为 id
                labels = new String[labelCount - 1];
                // Without strings, the first pair's value is parsed as a decimal short and
                // replaces the id read above, so a count of 3 yields that id plus two labels. A
                // non-numeric value throws NumberFormatException, which loadMap catches and
                // prints.
                stream.readUTF();
                id = Short.parseShort(stream.readUTF());

                for(int j = 0; j < labelCount - 1; ++j) {
                    stream.readUTF();
                    labels[j] = stream.readUTF();
                }
            }

            // Built for every entry, whichever table it is also filed in.
            entries[index] = new Hotspot(id, x, y, width, height, kind, labels);
            if (!this.hasStrings) {
                // Later passes file a separate Hotspot, which shares the labels array, into
                // sortedEntries; the first pass files the returned object itself into allEntries.
                if (this.loadPass != 1) {
                    // 按 id 有序插入 sortedEntries
                    Hotspot copy = new Hotspot(id, x, y, width, height, kind, labels);
                    boolean inserted = false;

                    // Ordered insert by id. It looks for an entry smaller than the new id whose
                    // successor is larger, shifts the tail right one slot and inserts after it. An
                    // equal id replaces the old entry in place and leaves the count alone.
                    // Example: ids 3, 7 with new id 5 give 3, 5, 7.
                    for(int j = 0; j < this.sortedCounts[this.mapId]; ++j) {
                        if (this.sortedEntries[this.mapId][j].id < copy.id) {
                            if (j < this.sortedCounts[this.mapId] - 1 && this.sortedEntries[this.mapId][j + 1].id > copy.id) {
                                for(int k = this.sortedCounts[this.mapId]; k > j + 1; --k) {
                                    this.sortedEntries[this.mapId][k] = this.sortedEntries[this.mapId][k - 1];
                                }

                                this.sortedEntries[this.mapId][j + 1] = copy;
                                inserted = true;
                                ++this.sortedCounts[this.mapId];
                                break;
                            }
                        } else
                        if (this.sortedEntries[this.mapId][j].id == copy.id) {
                            this.sortedEntries[this.mapId][j] = copy;
                            inserted = true;
                            break;
                        }
                    }

                    if (!inserted) {
                        // Not placed inside the list: a new smallest id shifts everything right
                        // and goes to slot 0 (3, 7 plus 1 gives 1, 3, 7). Otherwise it is larger
                        // than all and is appended (3, 7 plus 9 gives 3, 7, 9); an empty list also
                        // takes the append path.
                        if (this.sortedCounts[this.mapId] > 0 && copy.id < this.sortedEntries[this.mapId][0].id) {
                            for(int j = this.sortedCounts[this.mapId]; j > 0; --j) {
                                this.sortedEntries[this.mapId][j] = this.sortedEntries[this.mapId][j - 1];
                            }

                            this.sortedEntries[this.mapId][0] = copy;
                            ++this.sortedCounts[this.mapId];
                        } else {
                            // Each row has 10 slots, which bounds the distinct ids one map can
                            // hold here.
                            this.sortedEntries[this.mapId][this.sortedCounts[this.mapId]++] = copy;
                        }
                    }
                } else {
                    this.insertStatic(entries[index]);
                }
            }
        }

        // Only string-less sections advance the pass, so a strings section between them does not
        // change where the next one is filed.
        if (!this.hasStrings) {
            ++this.loadPass;
        }

        return entries;
    }

    /**
     * Pixel size of the map, from the tile counts and tile size read by loadMap.
     */
    public final int getWidth() {
        return this.mapCols * this.tileWidth;
    }

    public final int getHeight() {
        return this.mapRows * this.tileHeight;
    }

    /**
     * Returns the first static entry, in array order, whose rectangle meets the given one, or
     * null. Needs staticEntries, which only a hotspot section with hasStrings set creates.
     */
    public final Hotspot findStaticEntry(int x, int y, int width, int height) {
        int idx;
        for(idx = 0; idx < this.staticEntries.length; ++idx) {
            if (this.staticEntries[idx].intersects(x, y, width, height)) {
                return this.staticEntries[idx];
            }
        }

        for(idx = 0; idx < this.staticEntries.length; ++idx) {
            if ((this.staticEntries[idx].kind & 4) == 0) {
                if (this.staticEntries[idx].intersects(x, y, width, height)) {
                    return this.staticEntries[idx];
                }
                break;
            }
        }

        return null;
    }

    /**
     * Static entries of any kind are checked first, then active entries with kind bit 4 clear. The
     * first matching active entry decides: if it is disabled the result is null, even when an
     * enabled entry later in the array overlaps the same rectangle.
     */
    public final Hotspot collide(int x, int y, int width, int height) {
        int idx;
        for(idx = 0; idx < this.staticEntries.length; ++idx) {
            if (this.staticEntries[idx].intersects(x, y, width, height)) {
                return this.staticEntries[idx];
            }
        }

        for(idx = 0; idx < this.activeEntries.length; ++idx) {
            if ((this.activeEntries[idx].kind & 4) == 0 && this.activeEntries[idx].intersects(x, y, width, height)) {
                if (this.activeEntries[idx].enabled) {
                    return this.activeEntries[idx];
                }
                break;
            }
        }

        return null;
    }

    /**
     * Mirror of collide restricted to entries with kind bit 4 set in both lists. The same rule
     * holds: the first matching active entry decides, and a disabled one gives null.
     */
    public final Hotspot collideFlying(int x, int y, int width, int height) {
        int idx;
        for(idx = 0; idx < this.staticEntries.length; ++idx) {
            if ((this.staticEntries[idx].kind & 4) != 0 && this.staticEntries[idx].intersects(x, y, width, height)) {
                return this.staticEntries[idx];
            }
        }

        for(idx = 0; idx < this.activeEntries.length; ++idx) {
            if ((this.activeEntries[idx].kind & 4) != 0 && this.activeEntries[idx].intersects(x, y, width, height)) {
                if (this.activeEntries[idx].enabled) {
                    return this.activeEntries[idx];
                }
                break;
            }
        }

        return null;
    }

    /**
     * Rebuilds activeEntries one element longer with the new spot last, then files it in
     * allEntries for the current mapId, where it replaces any entry with the same id.
     */
    public final void addSpot(Hotspot hotspot) {
        Vector entries = new Vector();
        for(int i = 0; i < this.activeEntries.length; ++i) {
            entries.addElement(this.activeEntries[i]);
        }

        entries.addElement(hotspot);
        this.activeEntries = new Hotspot[entries.size()];
        for(int i = 0; i < this.activeEntries.length; ++i) {
            this.activeEntries[i] = (Hotspot) entries.elementAt(i);
        }
        this.insertStatic(hotspot);
    }

    /**
     * Active entries first, then static ones, in a new array kept in visibleEntries; 3 active and
     * 2 static give indexes 0-2 active and 3-4 static.
     */
    public final Hotspot[] getAllEntries() {
        this.visibleEntries = new Hotspot[this.activeEntries.length + this.staticEntries.length];

        for(int idx = 0; idx < this.visibleEntries.length; ++idx) {
            if (idx < this.activeEntries.length) {
                this.visibleEntries[idx] = this.activeEntries[idx];
            } else if (idx >= this.activeEntries.length) {
                this.visibleEntries[idx] = this.staticEntries[idx - this.activeEntries.length];
            }
        }

        return this.visibleEntries;
    }

    /**
     * The box passed to intersects is 5 pixels wider and taller than the given one. Among active
     * entries, only those with kind bit 2 set and bit 8 clear count. The first hit is returned if
     * enabled; if disabled, the search falls through to sortedEntries for the current map, where
     * any intersecting entry is returned.
     */
    public final Hotspot talkSpotAt(int x, int y, int width, int height) {
        int idx;
        for(idx = 0; idx < this.activeEntries.length; ++idx) {
            if (this.activeEntries[idx].intersects(x, y, width + 5, height + 5) && (this.activeEntries[idx].kind & 8) == 0 && (this.activeEntries[idx].kind & 2) != 0) {
                if (this.activeEntries[idx].enabled) {
                    return this.activeEntries[idx];
                }
                break;
            }
        }

        for(idx = 0; idx < this.sortedCounts[this.mapId]; ++idx) {
            if (this.sortedEntries[this.mapId][idx].intersects(x, y, width + 5, height + 5)) {
                return this.sortedEntries[this.mapId][idx];
            }
        }
        return null;
    }

    /**
     * 查找触发区域
     */
    public final Hotspot findTriggerEntry(int x, int y, int width, int height) {
        // Only entries with kind bit 8 set match; static entries are searched before active ones,
        // and the enabled flag is not consulted.
        int idx;
        for(idx = 0; idx < this.staticEntries.length; ++idx) {
            if (this.staticEntries[idx].intersects(x, y, width, height) && (this.staticEntries[idx].kind & 8) != 0) {
                return this.staticEntries[idx];
            }
        }

        for(idx = 0; idx < this.activeEntries.length; ++idx) {
            if (this.activeEntries[idx].intersects(x, y, width, height) && (this.activeEntries[idx].kind & 8) != 0) {
                return this.activeEntries[idx];
            }
        }

        return null;
    }

    /**
     * For each monster in GameData.monsters, every active entry whose id equals its spotId is
     * moved to the monster's position cast to short; width and height are left unchanged.
     */
    public final void applyGameStates() {
        this.monsters = GameData.monsters;

        for(int m = 0; m < this.monsters.length; ++m) {
            for(int k = 0; k < this.activeEntries.length; ++k) {
                if (this.monsters[m].spotId == this.activeEntries[k].id) {
                    this.current = this.activeEntries[k];
                    this.current.x = (short)this.monsters[m].posX;
                    this.current.y = (short)this.monsters[m].posY;
                }
            }
        }

    }

    /**
     * Same matching as applyGameStates for one monster, but it also copies the monster's hit box
     * size.
     */
    public final void applyState(Monster monster) {
        for(int k = 0; k < this.activeEntries.length; ++k) {
            if (monster.spotId == this.activeEntries[k].id) {
                this.current = this.activeEntries[k];
                this.current.x = (short)monster.posX;
                this.current.y = (short)monster.posY;
                this.current.width = (short)monster.hitW;
                this.current.height = (short)monster.hitH;
            }
        }

    }

    /**
     * Updates the stored entry of each monster on the current map: the hit box from
     * hitX/hitY/hitW/hitH and two labels from boxX/boxY as decimal strings. Each monster's spotId
     * must be present in allEntries[mapId]. activeEntries is then rebuilt from the table.
     */
    public final void refreshEntries() {
        this.monsters = GameData.monsters;

        int k;
        for(k = 0; k < this.monsters.length; ++k) {
            this.current = this.findEntryById(this.mapId, this.monsters[k].spotId);
            this.current.x = (short)this.monsters[k].hitX;
            this.current.y = (short)this.monsters[k].hitY;
            this.current.width = (short)this.monsters[k].hitW;
            this.current.height = (short)this.monsters[k].hitH;
            // Entries with kind bit 2 hold one extra leading label, so the same values sit one
            // slot later, at indexes 2 and 3 instead of 1 and 2.
            if ((this.current.kind & 2) != 0) {
                this.current.labels[2] = String.valueOf(this.prefix) + this.monsters[k].boxX;
                this.current.labels[3] = String.valueOf(this.prefix) + this.monsters[k].boxY;
            } else {
                this.current.labels[1] = String.valueOf(this.prefix) + this.monsters[k].boxX;
                this.current.labels[2] = String.valueOf(this.prefix) + this.monsters[k].boxY;
            }

            // The entry is already filed under its id, so this replaces it with itself and the
            // count is unchanged.
            this.insertStatic(this.current);
        }

        this.activeEntries = new Hotspot[this.entryCounts[this.mapId]];

        for(k = 0; k < this.entryCounts[this.mapId]; ++k) {
            this.activeEntries[k] = this.allEntries[this.mapId][k];
        }

        this.current = null;
    }

    /**
     * Like refreshEntries for one entry, with values taken from the Npc that GameData.findByType
     * returns for entryId: the hit box, then position and index as decimal labels. The lookup and
     * the rebuilt active list use mapIndex, while insertStatic files under the current mapId.
     */
    public final void updateSpot(int mapIndex, int entryId) {
        this.current = this.findEntryById(mapIndex, entryId);
        Npc npc;
        npc = GameData.findByType(entryId);

        int k;
        if (this.current != null) {
            this.current.x = (short)npc.hitX;
            this.current.y = (short)npc.hitY;
            this.current.width = (short)npc.hitW;
            this.current.height = (short)npc.hitH;
            // Same one-slot shift for kind bit 2 as in refreshEntries: labels 3-5 instead of 2-4.
            if ((this.current.kind & 2) != 0) {
                this.current.labels[3] = String.valueOf(this.prefix) + npc.posX;
                this.current.labels[4] = String.valueOf(this.prefix) + npc.posY;
                this.current.labels[5] = String.valueOf(this.prefix) + npc.index;
            } else {
                this.current.labels[2] = String.valueOf(this.prefix) + npc.posX;
                this.current.labels[3] = String.valueOf(this.prefix) + npc.posY;
                this.current.labels[4] = String.valueOf(this.prefix) + npc.index;
            }

            this.insertStatic(this.current);
        }

        this.activeEntries = new Hotspot[this.entryCounts[mapIndex]];

        for(k = 0; k < this.entryCounts[mapIndex]; ++k) {
            this.activeEntries[k] = this.allEntries[mapIndex][k];
        }

        this.current = null;
    }

    /**
     * Works out the tile range the camera needs and draws into the buffer only what changed since
     * the last call. It then copies the visible part of the buffer to viewport in one to four
     * pieces, depending on wrap-around, restores the caller's clip and draws objects over the
     * tiles.
     */
    public final void paint(Graphics viewport) {
        // 获取当前 graphics 对象的裁剪信息
        int clipX = viewport.getClipX();
        int clipY = viewport.getClipY();
        int clipWidth = viewport.getClipWidth();
        int clipHeight = viewport.getClipHeight();

        // 计算视图左上角和右下角的瓦片坐标
        int leftTileCol = this.cameraX / this.tileWidth;
        // One column past the last whole tile in view covers a partly shown tile at each edge:
        // with 16-pixel tiles and cameraX 40, columns 2 through 18.
        int rightTileCol = leftTileCol + this.viewWidth / this.tileWidth + 1;
        int topTileRow = this.cameraY / this.tileHeight;
        int bottomTileRow = topTileRow + this.viewHeight / this.tileHeight + 1;

        // 调整瓦片坐标范围，确保不会超出地图范围
        int leftBound = (leftTileCol < 0) ? 0 : leftTileCol;
        // Ranges are clamped to 0 and to the map's last column and row.
        int rightBound = (rightTileCol < this.mapCols) ? rightTileCol : this.mapCols - 1;
        int topBound = (topTileRow < 0) ? 0 : topTileRow;
        int bottomBound = (bottomTileRow < this.mapRows) ? bottomTileRow : this.mapRows - 1;

        // 如果需要重绘，绘制整个可见区域
        if (this.needsRedraw) {
            this.needsRedraw = false;
            this.drawTiles(this.bufferGraphics, leftBound, topBound, rightBound, bottomBound);
            this.lastLeft = leftBound;
            this.lastTop = topBound;
            this.lastRight = rightBound;
            this.lastBottom = bottomBound;
        }

        // 如果屏幕左边界变化，绘制新的区域
        if (this.lastLeft != leftBound) {
            int left, right;
            // Scrolling right draws only the columns past the previous right edge; scrolling left
            // draws from the new left edge up to the old one. Columns already drawn stay valid
            // because each column keeps its own slot in the wrapping buffer.
            if (this.lastLeft < leftBound) {
                left = this.lastRight + 1;
                right = rightBound;
            } else {
                left = leftBound;
                right = this.lastLeft - 1;
            }

            this.drawTiles(this.bufferGraphics, left, topBound, right, bottomBound);
            this.lastLeft = leftBound;
            this.lastRight = rightBound;
        }

        // 如果屏幕顶部变化，绘制新的区域
        if (this.lastTop != topBound) {
            int top, bottom;
            // Rows are handled the same way, across the new column range.
            if (this.lastTop < topBound) {
                top = this.lastBottom + 1;
                bottom = bottomBound;
            } else {
                top = topBound;
                bottom = this.lastTop - 1;
            }

            this.drawTiles(this.bufferGraphics, leftBound, top, rightBound, bottom);
            this.lastTop = topBound;
            this.lastBottom = bottomBound;
        }

        // 将缓冲区内容绘制到 viewport
        int bufferLeft = this.cameraX % this.buffer.getWidth();
        int bufferTop = this.cameraY % this.buffer.getHeight();
        // Buffer coordinates of the view's edges; when the right value is not larger than the left
        // one, the view wraps past the buffer's edge. With buffer width 272 and cameraX 40: left
        // 40, right 280 % 272 = 8, so 232 pixels come from x 40 onward and the last 8 from x 0.
        int bufferRight = (this.cameraX + this.viewWidth) % this.buffer.getWidth();
        int bufferBottom = (this.cameraY + this.viewHeight) % this.buffer.getHeight();

        // 根据缓冲区的位置，决定如何绘制
        if (bufferRight > bufferLeft) {
            // No horizontal wrap: one piece, or, when the view wraps vertically, a top piece plus
            // a bottom piece taken from buffer row 0.
            if (bufferBottom > bufferTop) {
                this.drawRegion(viewport, bufferLeft, bufferTop, this.viewWidth, this.viewHeight, 0, 0);
            } else {
                this.drawRegion(viewport, bufferLeft, bufferTop, this.viewWidth, this.viewHeight - bufferBottom, 0, 0);
                this.drawRegion(viewport, bufferLeft, 0, this.viewWidth, bufferBottom, 0, 0 + this.viewHeight - bufferBottom);
            }
        } else {
            if (bufferBottom > bufferTop) {
                this.drawRegion(viewport, bufferLeft, bufferTop, this.viewWidth - bufferRight, this.viewHeight, 0, 0);
                this.drawRegion(viewport, 0, bufferTop, bufferRight, this.viewHeight, this.viewWidth - bufferRight, 0);
            } else {
                // Wrap in both directions: four corner pieces, each clipped to its place on
                // screen.
                this.drawRegion(viewport, bufferLeft, bufferTop, this.viewWidth - bufferRight, this.viewHeight - bufferBottom, 0, 0);
                this.drawRegion(viewport, bufferLeft, 0, this.viewWidth - bufferRight, bufferBottom, 0, 0 + this.viewHeight - bufferBottom);
                this.drawRegion(viewport, 0, bufferTop, bufferRight, this.viewHeight - bufferBottom, this.viewWidth - bufferRight, 0);
                this.drawRegion(viewport, 0, 0, bufferRight, bufferBottom, this.viewWidth - bufferRight, 0 + this.viewHeight - bufferBottom);
            }
        }

        // 恢复裁剪区域
        viewport.setClip(clipX, clipY, clipWidth, clipHeight);
        // Objects are drawn from their images every frame and are not cached in the buffer.
        this.drawObjects(viewport);
    }

    /**
     * Clips graphics to the destination rectangle and draws the whole buffer offset so that buffer
     * point (bufferLeft, bufferTop) lands on (destLeft, destTop); anchor 20 is TOP|LEFT. The clip
     * is left changed, which is why paint restores it.
     */
    private void drawRegion(Graphics graphics, int bufferLeft, int bufferTop, int width, int height, int destLeft, int destTop) {
        // 确保裁剪区域正确
        graphics.setClip(destLeft, destTop, width, height);
        graphics.clipRect(destLeft, destTop, width, height);

        // 计算绘制的偏移量
        this.drawX = destLeft - bufferLeft;
        this.drawY = destTop - bufferTop;

        // 绘制缓冲区的内容
        graphics.drawImage(this.buffer, this.drawX, this.drawY, 20);
    }

    /**
     * Draws each object whose type is nonzero and whose image meets the view, anchored by its
     * bottom-left corner (36 is BOTTOM|LEFT) in screen coordinates; the intersection test
     * therefore uses y minus the image height as the top.
     */
    private void drawObjects(Graphics graphics) {
        for(int k = 0; k < this.objectTypes.length; ++k) {
            if (this.objectTypes[k] == 0) {
                continue;
            }
            this.currentTile = this.findTile(this.objectTypes[k]);

            if (GraphicsUtil.rectsIntersect(this.objectXs[k], this.objectYs[k] - this.currentTile.image.getHeight(), this.currentTile.image.getWidth(), this.currentTile.image.getHeight(), this.cameraX, this.cameraY, this.viewWidth, this.viewHeight)) {
                graphics.drawRegion(this.currentTile.image, 0, 0, this.currentTile.image.getWidth(), this.currentTile.image.getHeight(), this.currentTile.transform, this.objectXs[k] - this.cameraX, this.objectYs[k] - this.cameraY, 36);
            }
        }

        this.currentTile = null;
    }

    public final void setCameraX(int x) {
        this.cameraX = x;
    }

    /**
     * Moves the camera without clamping; the next paint picks up the change.
     */
    public final void scroll(int dx, int dy) {
        this.cameraX += dx;
        this.cameraY += dy;
    }

    /**
     * When both coordinates are 0 and a role exists, the first role's position is used instead.
     * The point is then centred in the view and clamped to the map, whose size here is taken as 16
     * pixels per tile rather than from tileWidth and tileHeight.
     */
    public final void setCamera(int x, int y) {
        if (GameData.roles.length > 0 && x == 0 && y == 0) {
            x = GameData.roles[0].posX;
            y = GameData.roles[0].posY;
        }

        this.cameraX = x;
        this.cameraY = y;
        StringBuffer message = new StringBuffer()
                .append("地图长宽：x:")
                .append(this.mapCols << 4)
                .append("y:")
                .append(this.mapRows << 4)
                .append("mapid:");

        System.out.println(message.append(this.mapId).toString());
        System.out.println("设置镜头：x:" + x + "y:" + y);
        int width = this.viewWidth;
        int height = this.viewHeight;
        // Example with a 240-pixel view and a 50-column map (800 pixels): x 100 is within half a
        // view of the left edge and gives 0; x 750 is past 680 and gives 560; x 300 gives 180.
        if (x <= width >> 1) {
            x = 0;
        } else if (x >= (this.mapCols << 4) - (width >> 1)) {
            x = (this.mapCols << 4) - width;
        } else {
            x -= width >> 1;
        }

        if (y <= height >> 1) {
            y = 0;
        } else if (y >= (this.mapRows << 4) - (height >> 1)) {
            y = (this.mapRows << 4) - height;
        } else {
            y -= height >> 1;
        }

        this.cameraX = x;
        this.cameraY = y;
        this.leftTileCol = this.cameraX / this.tileWidth;
        this.topTileRow = this.cameraY / this.tileHeight;
        this.clampedRow = this.topTileRow;
        this.clampedCol = this.leftTileCol;
        if (this.clampedRow > 0) {
            this.clampedRow = 0;
        }

        if (this.clampedCol > 0) {
            this.clampedCol = 0;
        }

    }

    /**
     * Draws layer-0 tiles for the inclusive column and row range into their wrapped slots in the
     * buffer.
     */
    private void drawTiles(Graphics graphics, int leftBound, int topBound, int rightBound, int bottomBound) {
        // The slot start wraps with the buffer size; column 18 with 16-pixel tiles and a 272-pixel
        // buffer lands at 288 % 272 = 16.
        int tileX = leftBound * this.tileWidth % this.buffer.getWidth();

        for (int col = leftBound; col <= rightBound; tileX = (tileX + this.tileWidth) % this.buffer.getWidth(), ++col) {
            short tileId;
            int y = topBound * this.tileHeight % this.buffer.getHeight();
            for (int row = topBound; row <= bottomBound; y = (y + this.tileHeight) % this.buffer.getHeight(), ++row) {
                // A tile id with no frame in any tileset draws nothing, so its slot keeps its old
                // pixels; id 0 is filled black.
                if ((tileId = this.tiles[0][row][col]) != 0) {
                    ImageFrame tile;
                    if ((tile = this.findTile(tileId)) != null) {
                        Image image = tile.image;
                        int transform = tile.transform;
                        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, tileX, y, 0);
                    }
                } else if (tileId == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(tileX, y, this.tileWidth, this.tileHeight);
                }
            }
        }
    }

    /**
     * Keeps allEntries[mapId] ascending by id with the same algorithm as the sortedEntries insert
     * in readEntries. An equal id replaces the old entry without changing the count; a new id goes
     * between its neighbours, before the first entry or after the last. Rows hold 100 slots.
     */
    private void insertStatic(Hotspot entry) {
        boolean inserted = false;

        for (int i = 0; i < this.entryCounts[this.mapId]; i++) {
            if (this.allEntries[this.mapId][i].id < entry.id) {
                if (i < this.entryCounts[this.mapId] - 1) {
                    if (this.allEntries[this.mapId][i + 1].id > entry.id) {
                        for (int j = this.entryCounts[this.mapId]; j > i + 1; j--) {
                            this.allEntries[this.mapId][j] = this.allEntries[this.mapId][j - 1];
                        }

                        this.allEntries[this.mapId][i + 1] = entry;
                        inserted = true;
                        this.entryCounts[this.mapId]++;
                        break;
                    }
                }
            } else if (this.allEntries[this.mapId][i].id == entry.id) {
                this.allEntries[this.mapId][i] = entry;
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            if (this.entryCounts[this.mapId] > 0 && entry.id < this.allEntries[this.mapId][0].id) {
                for (int i = this.entryCounts[this.mapId]; i > 0; i--) {
                    this.allEntries[this.mapId][i] = this.allEntries[this.mapId][i - 1];
                }

                this.allEntries[this.mapId][0] = entry;
                this.entryCounts[this.mapId]++;
            } else {
                this.allEntries[this.mapId][this.entryCounts[this.mapId]++] = entry;
            }
        }
    }

    /**
     * Relies on allEntries[mapIndex] being ascending by id: it compares against the middle slot,
     * then scans linearly toward slot 0 or toward the end, whichever side the id must lie on.
     * Example: ids 2, 4, 6, 8, 10 and id 4; the middle is index 2 (6), so it scans down and finds
     * index 1. Returns null when the id is absent.
     */
    public final Hotspot findEntryById(int mapIndex, int entryId) {
        Hotspot result = null;
        int middle;
        if (this.entryCounts[mapIndex] == 0) {
            return null;
        } else if (this.entryCounts[mapIndex] == 1) {
            if (this.allEntries[mapIndex][0].id == entryId) {
                return this.allEntries[mapIndex][0];
            } else {
                return null;
            }
        } else {
            middle = this.entryCounts[mapIndex] / 2;
            int k;
            if (this.allEntries[mapIndex][middle].id > entryId) {
                k = middle;

                while(true) {
                    if (k < 0) {
                        break;
                    }

                    if (this.allEntries[mapIndex][k].id == entryId) {
                        result = this.allEntries[mapIndex][k];
                        break;
                    }

                    if (k == 0) {
                        break;
                    }

                    --k;
                }
            } else if (this.allEntries[mapIndex][middle].id < entryId) {
                k = middle + 1;

                while(k < this.entryCounts[mapIndex]) {
                    if (this.allEntries[mapIndex][k].id == entryId) {
                        result = this.allEntries[mapIndex][k];
                        break;
                    }

                    if (k == this.entryCounts[mapIndex] - 1) {
                        break;
                    }

                    ++k;
                }
            } else {
                result = this.allEntries[mapIndex][middle];
            }

            return result;
        }
    }

    /**
     * Finds the entry by id, marks it disabled, closes the gap by shifting later slots left,
     * shrinks the count and rebuilds activeEntries for mapIndex. The removed object keeps enabled
     * false for any reference still held elsewhere.
     */
    public final void removeEntry(int mapIndex, int entryId) {
        for(int k = 0; k < this.entryCounts[mapIndex]; ++k) {
            if (this.allEntries[mapIndex][k].id == entryId) {
                this.allEntries[mapIndex][k].enabled = false;

                for(int j = k; j < this.entryCounts[mapIndex]; ++j) {
                    this.allEntries[mapIndex][j] = this.allEntries[mapIndex][j + 1];
                }

                --this.entryCounts[mapIndex];
                this.activeEntries = new Hotspot[this.entryCounts[mapIndex]];

                for(int j = 0; j < this.entryCounts[mapIndex]; ++j) {
                    this.activeEntries[j] = this.allEntries[mapIndex][j];
                }
                break;
            }
        }

    }

    /**
     * Stores value as a decimal string in labels[0] of the entry (7 becomes "7") and rebuilds
     * activeEntries for mapIndex; the entry is refiled under the current mapId.
     */
    public final void setEntryText(int mapIndex, int entryId, int value) {
        this.current = this.findEntryById(mapIndex, entryId);
        if (this.current != null) {
            this.current.labels[0] = (new StringBuffer()).append(value).toString();
            this.insertStatic(this.current);
        }

        this.current = null;
        this.activeEntries = new Hotspot[this.entryCounts[mapIndex]];

        for(int k = 0; k < this.entryCounts[mapIndex]; ++k) {
            this.activeEntries[k] = this.allEntries[mapIndex][k];
        }

    }

    /**
     * Tries the tilesets in order and returns the first frame whose order equals tileId, or null
     * if none has it.
     */
    private ImageFrame findTile(int tileId) {
        for(int k = 0; k < this.tilesets.length; ++k) {
            ImageFrame result = null;
            FrameSequence sequence;
            // A tileset is searched only when tileId lies in its firstOrder..lastOrder range. The
            // scan starts at index tileId - firstOrder, capped at the last frame, and walks back:
            // if orders ascend with gaps, the frame can only sit at or before that index. Orders
            // 10, 11, 13 with id 13 start at min(3, 2) = 2 and match at once.
            if (tileId >= (sequence = this.tilesets[k]).firstOrder && tileId <= sequence.lastOrder) {
                int offset;
                int j;

                // 从估计位置向前查找
                for(j = (offset = tileId - sequence.firstOrder) < sequence.frames.length ? offset : sequence.frames.length - 1; j >= 0; --j) {
                    if (sequence.frames[j].order == tileId) {
                        result = sequence.frames[j];
                        break;
                    }
                }
            }

            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public final int getCameraX() {
        return this.cameraX;
    }

    public final void setCameraY(int y) {
        this.cameraY = y;
    }

    public final int getCameraY() {
        return this.cameraY;
    }

    /**
     * Writes both per-map tables for every map in the layout deserialize reads. Per map: a count
     * byte; then per entry a label-count byte, the labels as UTF, id, x, y, width and height as
     * shorts, and kind as a byte; then the same for sortedEntries. Only these fields are saved.
     */
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        for(int map = 0; map < this.entryCounts.length; ++map) {
            // writeByte keeps the low 8 bits and readByte returns them signed, so counts
            // round-trip only up to 127; the 100-slot rows stay within that.
            out.writeByte(this.entryCounts[map]);

            int k;
            for(k = 0; k < this.entryCounts[map]; ++k) {
                out.writeByte(this.allEntries[map][k].labels.length);

                for(int j = 0; j < this.allEntries[map][k].labels.length; ++j) {
                    out.writeUTF(this.allEntries[map][k].labels[j]);
                }

                out.writeShort(this.allEntries[map][k].id);
                out.writeShort(this.allEntries[map][k].x);
                out.writeShort(this.allEntries[map][k].y);
                out.writeShort(this.allEntries[map][k].width);
                out.writeShort(this.allEntries[map][k].height);
                out.writeByte(this.allEntries[map][k].kind);
            }

            out.writeByte(this.sortedCounts[map]);

            for(k = 0; k < this.sortedCounts[map]; ++k) {
                out.writeByte(this.sortedEntries[map][k].labels.length);
                for(int j = 0; j < this.sortedEntries[map][k].labels.length; ++j) {
                    out.writeUTF(this.sortedEntries[map][k].labels[j]);
                }

                out.writeShort(this.sortedEntries[map][k].id);
                out.writeShort(this.sortedEntries[map][k].x);
                out.writeShort(this.sortedEntries[map][k].y);
                out.writeShort(this.sortedEntries[map][k].width);
                out.writeShort(this.sortedEntries[map][k].height);
                out.writeByte(this.sortedEntries[map][k].kind);
            }
        }

        byte[] data = bytes.toByteArray();
        bytes.close();
        return data;
    }

    /**
     * Restores the tables written by serialize and must read the fields in exactly the same order.
     * Slots beyond the restored counts keep their old contents.
     */
    public final void deserialize(byte[] data) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);

        for(int map = 0; map < 100; ++map) {
            this.entryCounts[map] = in.readByte();

            int k;
            for(k = 0; k < this.entryCounts[map]; ++k) {
                String[] labels = new String[in.readByte()];

                for(int j = 0; j < labels.length; ++j) {
                    labels[j] = in.readUTF();
                }

                // Java evaluates arguments left to right, so the five readShort calls fill id, x,
                // y, width and height, and readByte fills kind, in stream order.
                this.allEntries[map][k] = new Hotspot(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readByte(), labels);
            }

            this.sortedCounts[map] = in.readByte();

            for(k = 0; k < this.sortedCounts[map]; ++k) {
                String[] labels = new String[in.readByte()];
                for(int j = 0; j < labels.length; ++j) {
                    labels[j] = in.readUTF();
                }
                this.sortedEntries[map][k] = new Hotspot(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readByte(), labels);
            }
        }

    }

    /**
     * 释放所有资源
     */
    public final void release() {
        // Drops the map data and empties the image cache but leaves allEntries, sortedEntries and
        // their counts, so hotspot state for each mapId carries into the next loadMap. loadMap
        // must run again before paint or any query.
        this.tilesets = null;
        this.tiles = null;
        this.objectTypes = null;
        this.objectXs = null;
        this.objectYs = null;
        this.objects = null;
        this.activeEntries = null;
        this.visibleEntries = null;
        this.staticEntries = null;
        this.imageCache.clear();
    }
}
