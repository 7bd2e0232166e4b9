import java.io.DataInputStream;

public final class TrackLoader {
	
	/** Tile map read from the track file. */
	public TileMap tileMap = null;
	
	public SplatLayer rockLayer = null;
	
	public SplatLayer rampLayer = null;
	
	public SplatLayer jettyLayer = null;
	
	public SplatLayer smallAdLayer = null;
	public SplatLayer largeAdLayer = null;
	public SplatLayer buoyLayer = null;
	public SplatLayer reedLayer = null;
	public SplatLayer officialLayer = null;
	
	/** Bit mask of the water in the entire level map. */
	public BitMask waterMask = null;
	
	/** Merged bit mask of the type 32 and type 76 layers. */
	public BitMask obstacleMask = null;
	
	// Data Stream.
	public DataInputStream input = null;
	
	// Gate positions.
	public static short[][] gates = null;
	
	/**
	 * The file is a series of tagged sections: 0x0B is a layer, 0x0A is the tile map, and 0x04
	 * holds the gates and must come last. Other bytes are skipped.
	 */
	public final void load(String file) {
		int layerCount = 0;
		boolean end = false;

		input = new DataInputStream(this.getClass().getResourceAsStream(file));
		
		try {
			while (end == false) {
				int section = input.read();
			
				if(section == 0x0B) {
					SplatLayer layer = readLayer();
					
					// readLayer stores the type byte in offsetX, so this picks the field by layer
					// type.
					if(layer.offsetX == 32)
						this.rockLayer = layer;
					
					if(layer.offsetX == 47)
						this.smallAdLayer = layer;
					
					if(layer.offsetX == 53)
						this.largeAdLayer = layer;
					
					if(layer.offsetX == 76)
						this.jettyLayer = layer;
					
					if(layer.offsetX == 42)
						this.rampLayer = layer;
					
					if(layer.offsetX == 14)
						this.buoyLayer = layer;
					
					if(layer.offsetX == 29)
						this.reedLayer = layer;
					
					if(layer.offsetX == 10)
						this.officialLayer = layer;
				}
				else if(section == 0x0A) {
					tileMap = readTileMap();
				}
				else if(section == 0x04) {
					gates = readGates();
					end = true;
				}
			}

			input.close();
			System.gc();
		} catch(Exception ex) {
			System.out.println("TrackLoader>>grabDataLevel>> ! " + ex);
			ex.printStackTrace();
		}
		
		// Paint Map to Image.
		waterMask = buildMap();
		
		// Build merged map image.
		obstacleMask = new BitMask(tileMap.width, tileMap.height);
		
		// Only the type 32 and type 76 layers go into the merged mask.
		if(rockLayer != null)
			paintLayer(rockLayer);
		
		if(jettyLayer != null)
			paintLayer(jettyLayer);
	}
	
	private final SplatLayer readLayer() {
		try {
			int mirrorSides = input.readByte(); //mirror side.
			int sprCount = input.readInt(); //number of entries.
			input.readInt(); //start x.
			input.readInt(); //start y.
			int typeSelect = input.readByte(); //sprite type.
			int offsetY = input.readByte(); //ofset y at paint time.
			int [] data = new int[sprCount * 4];
			
			for(int i = 0; i < data.length; i += 4) {
				int xPos = input.readShort();
				int yPos = input.readShort();
				
				int packet = input.readByte();
				// The file numbers sprites from 1. For example, a packet of 6 gives sprite 2. The
				// flip value is the low bit moved to bit 7 of a byte, so a set bit gives -128.
				int spr = packet >>> 1;
				spr = spr - 1;
				
				int mirror = (byte)(packet << 7);
				
				data[i + 0] = xPos; //load x coord.
				data[i + 1] = yPos; //load y coord.
				data[i + 2] = spr; //sprite number.
				data[i + 3] = mirror; //mirror side.
			}

			SpriteImage [] sprites = null;
			
			switch(typeSelect) {
				case 32:
					GameData.loadCollisionMasks();
					sprites = GameData.rockSprites;
					break;
				
				case 76:
					GameData.loadCollisionMasks();					
					sprites = GameData.jettySprites;
					break;
					
				case 42:
					GameData.loadCollisionMasks();
					sprites = GameData.rampSprites;
					break;
					
				case 47:
					GameData.loadCollisionMasks();
					sprites = GameData.smallAdSprites;
					break;
				case 53:
					GameData.loadCollisionMasks();
					sprites = GameData.largeAdSprites;
					break;
				case 14:
					GameData.loadCollisionMasks();
					sprites = GameData.buoySprites;
					break;
				case 29:
					GameData.loadCollisionMasks();
					sprites = GameData.reedSprites;
					break;
				case 10:
					GameData.loadCollisionMasks();
					sprites = GameData.officialSprites;
					break;
			}
			
			boolean isCompact = false;
			
			if(mirrorSides == 0x01)
				isCompact = true;
			
			// Every layer is sorted by y. Type 32 cycles all frames, type 14 cycles by type, and
			// any other type draws its own sprite. An unmatched type leaves sprites null.
			if(typeSelect == 32)
				return new SplatLayer(sprites, typeSelect, offsetY, true, isCompact, data, true, false);
			else if(typeSelect == 14)
				return new SplatLayer(sprites, typeSelect, offsetY, true, isCompact, data, false, true);
			else
				return new SplatLayer(sprites, typeSelect, offsetY, true, isCompact, data, false, false);
				
		} catch(Exception ex) {
			System.out.println("TrackLoader>>readSplatLayer>> ! " + ex);
			ex.printStackTrace();
		}
		
		return null;
	}
	
	private final TileMap readTileMap() {
		try {
			int mapType = input.readByte();
			byte columns = input.readByte();
			byte rows = input.readByte();
			byte cellW = input.readByte();
			byte cellH = input.readByte();
			
			TileMap tileMap = new TileMap(GameData.jetSkiTiles, rows, columns, cellW, cellH);
			tileMap.levelId = mapType;
			
			int len = columns * rows;
			
			for(int i = 0; i < len; i++) {
				int packet = input.readByte();
				
				// Tile id is the upper bits and the flag is the low bit moved to bit 7. For
				// example, 0x0B gives tile 5 and flag -128.
				int tile = packet >>> 1;
				
				int flip = packet << 7;
				
				tileMap.setTileId(i, (byte)tile);
				tileMap.setTileFlag(i, (byte)flip);
			}
			
			return tileMap;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	private final short[][] readGates() {
		try {
			int length = input.readInt();
			
			// Each record uses two ints, so an odd length drops its last half. For example, 7
			// gives 3 records.
			short[][] data = new short[length / 2][7];
			
			for(int i = 0; i < data.length; i++) {
				int p0 = input.readInt();
				int p1 = input.readInt();
				
				// Bits 31–21 and 20–10 of each int each give an 11-bit field.
				data[i][0] = (short)((p0 >>> 21));
				data[i][1] = (short)((p0 & 0x001FFC00) >> 10);
				
				data[i][2] = (short)((p1 >>> 21));
				data[i][3] = (short)((p1 & 0x001FFC00) >> 10);
				
				data[i][4] = (short)((p0 & 0x00000008) >> 3);
				data[i][6] = (short)((p0 & 0x00000010) >> 4);
			
				// Field 5 is 0 if bit 1 is set, otherwise 1 if bit 2 is set, otherwise 2.
				int flag = (p0 & 0x00000002) >> 1;
				
				if(flag == 1)
					data[i][5] = 0;
				else {
				
					flag = (p0 & 0x00000004) >> 2;
					
					if(flag == 1)
						data[i][5] = 1;
					else
						data[i][5] = 2;
				}
			}
			
			return data;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	private final BitMask buildMap() {
		int entries = tileMap.cellCount;
		
		BitMask map = new BitMask(tileMap.width, tileMap.height);
		
		for(int i = 0; i < entries; i++) {
			// Masks are at half scale. With 10 columns and 16×16 cells, tile 23 lands at 24,16.
			int x = (i % tileMap.columns) * (tileMap.cellWidth / 2);
			int y = (i / tileMap.columns) * (tileMap.cellHeight / 2);
			int frame =  tileMap.getTileId(i); 
			// Tile id 0 marks an empty cell, which has no mask.
			if(frame == 0)
				continue;
			
			
			// A flagged tile uses the mask 24 places on. Ids start at 1, since the mask index is
			// frame - 1.
			if(tileMap.getTileFlag(i) == -128) 
				frame = frame + 24;
			
	
			BitMask bitmaskSource = GameData.collisionMasks[frame - 1];
			
		    blit(bitmaskSource, map, x, y);			
		}
		
		return map;
	}
	
	private final void paintLayer(SplatLayer layer) {
		int skipCount = 4;
		
		int length = layer.data.length;
		
		try {
			for(int i1 = 0; i1 < length; i1 += skipCount) {
				int sprite = layer.data[i1 + 2];
				// Positions are halved to the mask scale. A flip value of -128 selects the next
				// mask.
				int x = layer.data[i1 + 0] / 2;
				int y = layer.data[i1 + 1] / 2;
			
				if(layer.data[i1 + 3] == -128)
					sprite++;
				
				BitMask mask =  layerMask(sprite, layer);

				blit(mask, obstacleMask, x, y);	
				
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	private static void blit(BitMask source, BitMask target,
			int offsetX, int offsetY) {
		int total = source.width * source.height;
		if (source == null) {
			return;
		}
		for (int j = 0; j < total; j++) {
			// Bits are packed from the most significant bit first, row by row, with no padding per
			// row. With width 10, bit 13 is byte 1, bit 2, which is column 3, row 1.
			int bit = 7 - j % 8;
			int byteIndex = j / 8;
			int col = j % source.width;
			int row = j / source.width;
			if ((source.bits[byteIndex] & 1 << bit) != 0) {
				target.setPixel(offsetX + col, offsetY + row);
			}
		}
	}
	// Returns the mask of the given sprite for the type 32 or type 76 layer, null for any other layer.
	private BitMask layerMask(int type, Layer l) {
		if(l.equals(rockLayer)) {
			GameData.loadCollisionMasks();
			return GameData.rockMasks[type];
		}
		else if(l.equals(jettyLayer)) {
			GameData.loadCollisionMasks();
			return GameData.jettyMasks[type];
		}
		
		return null;
	}
}
