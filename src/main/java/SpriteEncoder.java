/*
 * Builds a PNG byte stream in memory from packed resource files, with pixel rows stored
 * uncompressed in stored deflate blocks between pieces of a cached 64-byte template. The low two
 * bits of a file's flag byte pick the mode: 0 copies raw rows, 1 only keeps a sprite sheet in
 * pixelLayer, and 2 fills a grid and paints rectangles of that sheet onto it. Mode 2 reads
 * pixelLayer and spriteWidth, which only a mode-1 encode sets, and palette fields, which only
 * loadPalette sets. loadImage and encodeVariant both wrap encodePng.
 */
import javax.microedition.lcdui.Image;

public final class SpriteEncoder {
	/**
	 * Offset in outputBuffer of the first row's first pixel; renderLayer computes every
	 * destination from it.
	 */
	private int pixelDataStart;
	private int blockCount;
	/**
	 * Whole rows per stored block, used to add 5 header bytes for each block boundary that a row
	 * lies past.
	 */
	private int rowsPerBlock;
	public Image image;
	private int spriteWidth;
	private int gridWidth;
	private int gridHeight;
	/**
	 * Four ints per frame: left, top, width and height of a rectangle in pixelLayer.
	 */
	private int[] frameTable;
	private int[] encodedCommands;
	private int[] secondaryCommands;
	private byte[] pixelLayer;
	/**
	 * When nonzero, replaces the palette file letter read from each header; nothing resets it.
	 */
	private char variantChar;
	private byte[] rawPixels;
	private byte[] outputBuffer;
	private int writePos;
	private static byte[] pngHeaderTemplate; // static cached header
	private int flags;
	private int paletteCount; 
	private int colorKey;
	private byte[] palette;

	public final void loadPalette(String fileName) {
		GameUtil.open(fileName);
		this.flags = GameUtil.readByte();
		// The stored byte is the count minus one, so 255 gives 256 three-byte entries.
		this.paletteCount = 1 + GameUtil.readUnsignedByte();
		this.colorKey = GameUtil.readInt();
		this.palette = new byte[this.paletteCount * 3];
		GameUtil.readBytes(this.palette, 0, this.palette.length);
		GameUtil.close();
	}

	public final void loadFrameData(String fileName) {
		GameUtil.open(fileName);
		GameUtil.readByte();
		byte fileChar = GameUtil.readByte();
		short count = GameUtil.readShort();
		short secondCount = GameUtil.readShort();
		int index = 0;
		this.frameTable = new int[count * 4];
		for (int n = 0; n < count; n++) {
			int packed = GameUtil.readInt();
			// Splits the int into 9, 9, 7 and 7 bits, so (5<<23)|(3<<14)|(10<<7)|12 gives left 5,
			// top 3, width 10 and height 12.
			this.frameTable[index] = packed >>> 23;
			this.frameTable[index + 1] = (packed & 0x7fc000) >> 14;
			this.frameTable[index + 2] = (packed & 0x3f80) >> 7;
			this.frameTable[index + 3] = packed & 0x7f;
			index += 4;
		}
		if (secondCount != 0) {
			this.secondaryCommands = new int[secondCount];
			for (int k = 0; k < secondCount; k++) {
				this.secondaryCommands[k] = GameUtil.readInt();
			}

		}
		GameUtil.close();
		// This nested encode runs before the outer encodePng allocates its own buffer, so the
		// outer call later replaces outputBuffer and writePos.
		encodePng(new StringBuffer().append((char) fileChar).append(".pir").toString());
	}

	private void copyBytes(byte[] src, int srcOffset, int count) {
		for (int n = 0; n < count; n++)
		{
			this.outputBuffer[this.writePos + n] = src[srcOffset + n];
		}
		this.writePos += count;
	}

	/**
	 * Big-endian, the byte order the chunk lengths and checksums use.
	 */
	private void writeInt(int value) {
		this.outputBuffer[this.writePos++] = (byte) (value >> 24 & 0xFF);
		this.outputBuffer[this.writePos++] = (byte) (value >> 16 & 0xFF);
		this.outputBuffer[this.writePos++] = (byte) (value >> 8 & 0xFF);
		this.outputBuffer[this.writePos++] = (byte) (value & 0xFF);
	}

	public final byte[] encodePng(String fileName)   {
		if (pngHeaderTemplate == null) {
			pngHeaderTemplate = new byte[64];
			GameUtil.open("pngDat.bin");
			GameUtil.readBytes(pngHeaderTemplate, 0, 64);
			GameUtil.close();
		}

		GameUtil.open(fileName);
		byte flagByte = GameUtil.readByte();
		int offset = 0;
		byte fillByte = 0;
		String variantFile;
		// The header's second byte names the palette file unless encodeVariant set a letter; in
		// that case the byte is still read to keep the position.
		if (variantChar == '\0') {
			variantFile = new StringBuffer().append((char)GameUtil.readByte()).append(".ppl").toString();
		} else {
			GameUtil.readByte();
			variantFile = new StringBuffer().append(variantChar).append(".ppl").toString();
		}
		short width = GameUtil.readShort();
		short height = GameUtil.readShort();
		int mode = flagByte & 3;
		// Each row gains one leading filter byte, so a 99 by 200 image takes 20000 bytes.
		int filteredSize = (width + 1) * height;
		int headerCrc = 0;
		int dataCrc = 0;
		int adler32 = 0;
		// Mode 1 returns only a four-byte big-endian width and height and keeps the pixels and
		// palette for a later grid encode.
		if (mode == 1) {
			spriteWidth = width;
			outputBuffer = new byte[4];
			writePos = 0;
			outputBuffer[0] = (byte) (width >> 8 & 0xFF);
			outputBuffer[1] = (byte) (width & 0xFF);
			outputBuffer[2] = (byte) (height >> 8 & 0xFF);
			outputBuffer[3] = (byte) (height & 0xFF);
			pixelLayer = new byte[width * height];
			GameUtil.readBytes(pixelLayer, 0, pixelLayer.length);
			GameUtil.close();
			loadPalette(variantFile);
			return outputBuffer;
		}
		// These three ints are written verbatim as checksums: headerCrc after the header, adler32
		// and dataCrc at the end of the stream.
		headerCrc = GameUtil.readInt();
		dataCrc = GameUtil.readInt();
		adler32 = GameUtil.readInt();
		if (mode == 2) {
			gridWidth = width;
			gridHeight = height;
			fillByte = GameUtil.readByte();
			byte fileChar = GameUtil.readByte();
			encodedCommands = new int[GameUtil.readShort()];
			for (int i6 = 0; i6 < encodedCommands.length; i6++) {
				encodedCommands[i6] = GameUtil.readInt();
			}
			GameUtil.close();
			// Loading the point file also encodes the sheet file it names, through loadFrameData.
			loadFrameData(new StringBuffer().append((char) fileChar).append(".pts").toString());
		}
		if (mode == 0) {
			rawPixels = new byte[(width + 1) * height];
			for (int row = 0; row < height; row++) {
				rawPixels[row * (width + 1)] = 0;
				GameUtil.readBytes(rawPixels, row * (width + 1) + 1, width);
			}
			GameUtil.close();
			loadPalette(variantFile);
		}
		// Stored deflate blocks hold at most 65535 bytes, and 32767 is used here as the cap. For
		// 40000 bytes there are 2 blocks.
		// The block limit is rounded down to whole rows, so a block boundary never splits a row in
		// the grid walk.
		int blockLimit = 32767 - 32767 % (width + 1);
		// Ceiling division: width 99 gives a limit of 32700, so 20000 bytes fit in one block, and
		// rowsPerBlock is 327.
		blockCount = (filteredSize + blockLimit - 1) / blockLimit;
		rowsPerBlock = blockLimit / (width + 1);
		// The total is 29 template bytes plus headerCrc, 12 bytes plus the palette for its chunk,
		// 13 optional template bytes, 18 framing bytes around the data, 5 bytes per block header
		// plus the filtered rows, and 12 closing template bytes.
		int totalSize = 33 + (12 + paletteCount * 3) + 13 * (flags & 1) + (18 + 5 * blockCount + (width + 1) * height) + 12;
		outputBuffer = new byte[totalSize];
		writePos = 0;
		copyBytes(pngHeaderTemplate, 0, 29);
		// Width and height overwrite the copied template bytes at offsets 18 and 22.
		outputBuffer[18] = (byte) (width >> 8 & 0xFF);
		outputBuffer[19] = (byte) (width & 0xFF);
		outputBuffer[22] = (byte) (height >> 8 & 0xFF);
		outputBuffer[23] = (byte) (height & 0xFF);
		writeInt(headerCrc);
		writeInt(paletteCount * 3);
		copyBytes(pngHeaderTemplate, 42, 4);
		copyBytes(palette, 0, palette.length);
		writeInt(colorKey);
		if ((flags & 1) == 1) {
			copyBytes(pngHeaderTemplate, 29, 13);
		}
		// This length counts the filtered rows, the 5-byte block headers, the two template bytes
		// after the chunk type, and the adler32 written at the end.
		writeInt(filteredSize + blockCount * 5 + 6);
		copyBytes(pngHeaderTemplate, 46, 6);
		int written = 0;
		if (mode != 0) {
			// Skips the first block's 5-byte header so this lands on the first filter byte; it is
			// incremented past that byte later.
			pixelDataStart = writePos + 5;
		}
		for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
			int blockLen;
			// The last block gets flag byte 1 and whatever bytes remain; every other block takes
			// exactly blockLimit bytes.
			if (written + blockLimit >= filteredSize) {
				outputBuffer[writePos++] = 1;
				blockLen = filteredSize - written;
			} else {
				outputBuffer[writePos++] = 0;
				blockLen = blockLimit;
			}
			outputBuffer[writePos++] = (byte) (blockLen & 0xFF);
			outputBuffer[writePos++] = (byte) (blockLen >> 8 & 0xFF);
			// The two length bytes, low byte first, are followed by their bitwise complements.
			outputBuffer[writePos] = (byte) ~outputBuffer[writePos - 2];
			outputBuffer[writePos + 1] = (byte) ~outputBuffer[writePos - 1];
			writePos += 2;
			if(mode == 0) {
				copyBytes(rawPixels, written, blockLen);
			} else {
				// Grid modes only reserve these bytes here; the fill loop and renderLayer write
				// them afterwards.
				writePos += blockLen;
			}
			written += blockLen;
		}
		if(mode != 0) {
			pixelDataStart++;
			int pos = pixelDataStart - 1;
			int column = gridWidth;
			int rowCount = 0;
			// The loop bound grows with rowCount, so every row also gets its zero filter byte. A row
			// that starts a new block first steps over that block's 5 header bytes.
			for (int cell = 0; cell < gridHeight * gridWidth + rowCount; cell++) {
				// With gridWidth 3 and gridHeight 2 the loop runs 8 times and writes 0, fill,
				// fill, fill, 0, fill, fill, fill.
				if (column == gridWidth) {
					if (rowCount > 0 && rowCount % rowsPerBlock == 0) {
						pos += 5;
					}
					outputBuffer[pos] = 0;
					column = -1;
					rowCount++;
				} else {
					outputBuffer[pos] = fillByte;
				}
				pos++;
				column++;
			}
			renderLayer();
		}
		// Jumps to the last 20 bytes: adler32, dataCrc, then 12 closing template bytes.
		writePos = totalSize - 20;
		writeInt(adler32);
		writeInt(dataCrc);
		copyBytes(pngHeaderTemplate, 52, 12);
		// Mode 1 returns before this point, so its pixelLayer and palette survive for a later grid
		// encode.
		frameTable = null;
		encodedCommands = null;
		secondaryCommands = null;
		pixelLayer = null;
		rawPixels = null;
		palette = null;
		System.gc();
		return outputBuffer;
	}

	private void renderLayer() {
		int srcX = 0;
		int srcY = 0;
		int tickCounter = 0;
		// Each command packs offsetX in bits 23-31, offsetY in bits 14-22, a frame or secondary
		// index in bits 5-13, rotation in bits 3-4, vertical and horizontal flips in bits 2 and 1,
		// and a secondary-run flag in bit 0.
		for (int commandIndex = 0; commandIndex < encodedCommands.length; commandIndex++) {
			// Steps the loading bar every 20 commands, so it keeps moving during a long decode.
			if(++tickCounter > 20) {
				RaceCar.sound.drawLoading();
				tickCounter = 0;
			}
			int useSecondary;
			int repeats;
			if ((encodedCommands[commandIndex] & 1) == 1) {
				useSecondary = 1;
				// A run reads up to 100 consecutive secondary entries from the given index and
				// adds each entry's offsets to the command's own; an entry with bit 0 set ends the
				// run.
				repeats = 100;
			} else {
				useSecondary = 0;
				repeats = 1;
			}
			int offsetX = 0;
			int offsetY = 0;
			int frameBase = 0;
			int rotation = 0;
			int flipV = 0;
			int flipH = 0;
			int transform = 0;
			int secondaryIndex = 0;
			for (; repeats > 0; repeats--) {
				if (useSecondary == 0) {
					offsetX = encodedCommands[commandIndex] >>> 23;
					offsetY = (encodedCommands[commandIndex] & 0x7fc000) >>> 14;
					// Times 4 because each frame has four ints in frameTable.
					frameBase = (encodedCommands[commandIndex] >> 5 & 0x1ff) * 4;
					rotation = (encodedCommands[commandIndex] & 0x1f) >> 3;
					flipV = (encodedCommands[commandIndex] & 4) >> 2;
					flipH = (encodedCommands[commandIndex] & 2) >> 1;
					transform = encodedCommands[commandIndex] & 0x1f;
				} else {
					int secIdx = (encodedCommands[commandIndex] >> 5 & 0x1ff) + secondaryIndex;
					secondaryIndex++;
					offsetX = (encodedCommands[commandIndex] >>> 23) + (secondaryCommands[secIdx] >>> 23);
					offsetY = ((encodedCommands[commandIndex] & 0x7fc000) >>> 14) + ((secondaryCommands[secIdx] & 0x7fc000) >>> 14);
					frameBase = (secondaryCommands[secIdx] >> 5 & 0x1ff) * 4;
					rotation = (secondaryCommands[secIdx] & 0x1f) >> 3;
					flipV = (secondaryCommands[secIdx] & 4) >> 2;
					flipH = (secondaryCommands[secIdx] & 2) >> 1;
					int stop =secondaryCommands[secIdx] & 1;
					transform = secondaryCommands[secIdx] & 0x1f;
					if (stop == 1) {
						repeats = 0;
						useSecondary = 0;
						secondaryIndex = 0;
					}
				}
				int srcLeft = frameTable[frameBase];
				int srcTop = frameTable[frameBase + 1];
				int srcW = frameTable[frameBase + 2];
				int srcH = frameTable[frameBase + 3];
				int swap;
				// Rotations 1 and 3 map source rows to columns, so the drawn width and height
				// swap.
				if (rotation != 0 && rotation != 2) {
					swap = srcW;
					srcW = srcH;
					srcH = swap;
				} else {
					swap = 0;
				}
				int dstCol = offsetY;
				int dstRowShift = 0;
				int dstBase;
				// Adding offsetY counts the filter byte at the start of each row above this one.
				// dstCol then rises by one per drawn row, and each block above the row adds its 5
				// header bytes.
				int dstIndex = (dstBase = offsetY * gridWidth + offsetX + pixelDataStart) + dstCol + dstCol / rowsPerBlock * 5;
				for (int ty = 0; ty < srcH; ty++) {
					for (int tx = 0; tx < srcW; tx++) {
						if (rotation == 0) {
							srcX = tx;
							srcY = ty;
						}
						// A transform of 0 also means rotation and both flips are 0, so the direct
						// mapping set just above applies.
						if (transform != 0) {
							if (rotation != 0) {
								if (rotation == 3) {
									srcX = srcH - 1 - ty;
									srcY = tx;
								} else if (rotation == 2) {
									srcX = srcW - 1 - tx;
									srcY = srcH - 1 - ty;
								} else if (rotation == 1) {
									srcX = ty;
									srcY = srcW - 1 - tx;
								}
							}
							if (flipH == 1) {
								if (swap == 0) {
									srcX = srcW - 1 - srcX;
								} else {
									srcY = srcW - 1 - srcY;
								}
							}
							if (flipV == 1) {
								if (swap == 0) {
									srcY = srcH - 1 - srcY;
								} else {
									srcX = srcH - 1 - srcX;
								}
							}
						}
						byte px;
						// Cells past the grid edge are skipped, and pixel value 0 leaves the fill
						// byte showing; the sheet is indexed by the spriteWidth of the last mode-1
						// encode.
						if (tx + offsetX < gridWidth && offsetY + ty < gridHeight && 
							(px = pixelLayer[srcX + srcLeft + (srcY + srcTop) * spriteWidth]) != 0) {
							outputBuffer[dstIndex + tx] = px;
						}
					}
					if (ty != srcH) {
						dstCol++;
						dstRowShift += gridWidth;
						// With gridWidth 10, offsetX 3, offsetY 2 and no block boundary, the first
						// drawn row starts at pixelDataStart plus 25 and the next at plus 36, 11
						// bytes on, counting the filter byte.
						dstIndex = dstBase + dstCol + dstRowShift + dstCol / rowsPerBlock * 5;
					}
				}
			}
		}
	}

	/**
	 * Opens a file chosen by type and index and reads that many signed shorts; pairs with no
	 * listed count, such as type 1 with index 1, give an empty array.
	 */
	public final int[] loadTable(int index, int type) {
		int count = 0;
		if (type == 0) {
			GameUtil.open(new StringBuffer().append("animations").append(index).append(".bin").toString());
			if (index == 0) {
				count = 644;
			}
			if (index == 1) {
				count = 112;
			}
			if (index == 2) {
				count = 224;
			}
		}
		if (type == 1) {
			GameUtil.open(new StringBuffer().append("overlay").append(index).append(".bin").toString());
			if (index == 0) {
				count = 276;
			}
			if (index == 2) {
				count = 90;
			}
		}
		if (type == 2) {
			GameUtil.open("fd");
			count = 112;
		}
		if (type == 3) {
			GameUtil.open("la");
			count = 148;
		}
		if (type == 4) {
			GameUtil.open("lac");
			count = 102;
		}
		int[] table = new int[count];
		for (int n = 0; n < count; n++) {
			table[n] = GameUtil.readShort();
		}
		GameUtil.close();
		return table;
	}

	/**
	 * Decodes the built bytes into the image field, then returns a new blank image of the same
	 * size; the decoded image stays in that field.
	 */
	public final Image loadImage(String fileName) {
		image = Image.createImage(encodePng(fileName), 0, outputBuffer.length);
		outputBuffer = null;
		System.gc();
		return Image.createImage(image.getWidth(), image.getHeight());
	}

	public final byte[] encodeVariant(String fileName, char variant) {
		// The letter stays set for every later encodePng call on this object.
		variantChar = variant;
		return encodePng(fileName);
	}
}
