/**
* The emulation core, run in its own thread.
*/

public final class BlockCodec implements Runnable {
	private int interruptFlags;
	private int interruptEnable;
	private static final int[] flagTable;

	private int cyclesLeft;
	private int dmaDestination;
	private int offset;
	private int bias;
	private int regHL;
	private int ramOffset;
	private int bankOffset;
	private int columnOffset;
	private int flagHalf;
	private boolean active;
	private boolean ime;
	private int oamCounter;
	private int lcdMode;
	private int fractionAcc;
	private int total;
	private boolean running;
	private int bgTileBase2;
	private int pressedKeys;
	private boolean cgbMode;
	private int fetchX;
	private int mbcType;
	private boolean doubleHeight;
	private int bankOffset2;
	private int bankSelect;
	private int romBankCount;
	private int ramBankCount;
	private boolean flagA;
	private final byte[][] readPages = new byte[16][];
	private final byte[][] writePages = new byte[16][];
	private byte[][] romBanks;
	public String romName;
	private final int[] registers = new int[256];
	private final byte[][] blockBuffers = new byte[8][0x1000];
	public byte[][] outputBlocks;
	private final ObjectState[] frameSlots = new ObjectState[40];
	private final byte[][][] contextTables = new byte[2][2][0x1000];
	private final int[] colorIndexTable = new int[128];
	private int bitsLeft;

	public final void reset() {
		initIo();
		initVideo();
		reset2();
		reset3();
	}

	public final void stop() {
		running = false;
	}

	public final void powerOn() {
		bankOffset2 = 1;
		bankSelect = 0;
		reset();
	}

	/**
	 * Memory is 16 pages of 4 KiB. A null page sends the access to the slow handler.
	 */
	private final int readByte(int address) {
		byte[] page = readPages[address >> 12];

		if (page != null) {
			return page[address & 0xFFF] & 0xFF;
		} else {
			return readByte2(address);
		}
	}

	private final void writeByte(int address, int value) {
		byte[] page = writePages[address >> 12];

		if (page != null) {
			page[address & 0xFFF] = (byte)value;
		} else {
			writeMemory(address, value);
		}
	}

	private final int readWord(int address) {
		return readByte2(address) | readByte2(address + 1) << 8;
	}

	private final void writeWord(int address, int value) {
		writeMemory(address, value & 0xFF);
		writeMemory(address + 1, value >> 8 & 0xFF);
	}

	/**
	 * Both bytes take the fast path only if address is not the last byte of a 4 KiB page. For
	 * example, 0xC0FE writes in place, but 0xCFFF spills into the next page and goes through
	 * writeWord.
	 */
	private final void writeWordAligned(int address, int value) {
		// Fast path only when both bytes fall in the same mapped page
		if (((address + 1) & 0xFFF) != 0) {
			byte[] page = writePages[address >> 12];

			if (page != null) {
				page[address & 0xFFF] = (byte)value;
				page[(address & 0xFFF) + 1] = (byte)(value >> 8);
				return;
			}
		}

		writeWord(address, value);
	}

	private final int readIo(int address) {
		return readByte(address | 0xFF00);
	}

	private final void writeIo(int address, int value) {
		writeByte(address | 0xFF00, value);
	}

	/**
	 * Sets a flag bit only on a rising edge: a bit in mask that was low in the stored line state.
	 * A newly raised flag that is enabled while ime is set clears active. The stored state is then
	 * replaced for the bits in bits.
	 */
	private final void updateJoypadInterrupt(int mask, int bits) {
		int before = this.interruptFlags;
		int masked = mask & (bits & 0x1F);
		this.interruptFlags |= masked & (this.bgTileBase2 ^ masked);
		if ((this.interruptFlags & (this.interruptFlags ^ before) & this.interruptEnable) != 0 && this.ime)
			this.active = false;

		this.bgTileBase2 &= ~bits;
		this.bgTileBase2 |= masked;
	}

	private final void dmaOam(int page) {
		int base = page << 8;

		for (int slot = 0; slot < this.frameSlots.length; slot++) {
			ObjectState entry = this.frameSlots[slot];

			entry.positionX = readByte(base);
			entry.positionY = readByte(base + 1);
			entry.width = readByte(base + 2);
			entry.height = readByte(base + 3);
			entry.enabled = true;
			base += 4;
		}
	}

	private final void hdmaTransfer(int value) {
		// If a transfer is pending (bit 7 of fetchX) or the new value has bit 7, only the control
		// value is recorded and nothing is copied yet.
		if (((this.fetchX | value) & 0x80) != 0) {
			this.fetchX = value;
			this.registers[0x55] = value & 0x7F;
			return;
		}

		int src = this.registers[0x51] << 8 | this.registers[0x52] & 0xF0;
		int dst = 0x8000 | (this.registers[0x53] & 0x1F) << 8 | this.registers[0x54] & 0xF0;
		// Copies (value + 1) * 16 bytes. For example, value 0x7F copies 2048 bytes.
		int count = value + 1 << 4;
		while (count-- != 0) writeByte(dst++, readByte(src++));

		this.registers[0x51] = src >> 8;
		this.registers[0x52] = src & 0xF0;
		this.registers[0x53] = 0x1F & dst >> 8;
		this.registers[0x54] = dst & 0xF0;
		// 255 reports that no transfer is in progress.
		this.registers[0x55] = 255;
	}

	/**
	 * Copies one 16-byte block and counts the pending transfer down by one.
	 */
	private final void hdmaStep() {
		int src = this.registers[0x51] << 8 | this.registers[0x52] & 0xF0;
		int dst = 0x8000 | (this.registers[0x53] & 0x1F) << 8 | this.registers[0x54] & 0xF0;
		int count = 16;

		while (count-- != 0) writeByte(dst++, readByte(src++));
		this.registers[0x51] = src >> 8;
		this.registers[0x52] = src & 0xF0;
		this.registers[0x53] = 0x1F & dst >> 8;
		this.registers[0x54] = dst & 0xF0;
		this.registers[0x55]--;
		this.fetchX--;
	}

	private final void updateJoypadRegister() {
		int previous = this.registers[0];
		this.registers[0] &= 0x30;
		this.registers[0] |= 0xC0;

		// A cleared select bit enables a key group: bit 4 selects the low nibble of pressedKeys
		// and bit 5 the high nibble.
		if ((this.registers[0] & 0x10) == 0)
			this.registers[0] |= this.pressedKeys & 0xF;

		if ((this.registers[0] & 0x20) == 0)
			this.registers[0] |= this.pressedKeys >> 4;

		// Inverted, so a pressed key reads as 0.
		this.registers[0] ^= 0xF;

		// Interrupt only when some line went from 1 to 0, which is a new press.
		if ((previous & ~this.registers[0] & 0xF) != 0) {
			// Raise then drop the line, so the next key change can produce another edge.
			updateJoypadInterrupt(16, 16);
			updateJoypadInterrupt(0, 16);
		}
	}

	public final void pressKey(int keys) {
		// The call is ignored if any of the given bits is already pressed.
		if ((this.pressedKeys & keys) != 0)
			return;

		this.pressedKeys |= keys;
		updateJoypadRegister();
	}

	public final void releaseKey(int keys) {
		if ((this.pressedKeys & keys) == 0)
			return;

		this.pressedKeys &= ~keys;
		updateJoypadRegister();
	}

	private final void initIo() {
		this.pressedKeys = 0;
		this.bgTileBase2 = 0;

		for (int i = 0; i < this.registers.length; i++)
			this.registers[i] = 0;

		this.registers[0] = 255;
		this.registers[0x40] = 145;
		this.registers[0x47] = 252;
		this.registers[0x48] = 255;
		this.registers[0x49] = 255;
		this.registers[0x70] = 1;
		this.registers[0x55] = 255;
		this.registers[0x4F] = 254;
		this.interruptFlags = 0;
	}

	/**
	 * Pages 0-3 always hold bank 0. Pages 4-7 hold the selected bank.
	 */
	private final void updateRomMapping() {
		byte[][] readMap = this.readPages;
		readMap[0] = this.romBanks[0];
		readMap[1] = this.romBanks[1];
		readMap[2] = this.romBanks[2];
		readMap[3] = this.romBanks[3];

		if (this.bankOffset2 < this.romBankCount * 2) {
			readMap[4] = this.romBanks[this.bankOffset2 * 4];
			readMap[5] = this.romBanks[this.bankOffset2 * 4 + 1];
			readMap[6] = this.romBanks[this.bankOffset2 * 4 + 2];
			readMap[7] = this.romBanks[this.bankOffset2 * 4 + 3];
		} else {
			// A bank outside the range is left unmapped, so reads go to readByte2.
			readMap[7] = readMap[6] = readMap[5] = readMap[4] = null;
		}

		readMap[8] = this.contextTables[this.registers[0x4F] & 1][0];
		readMap[9] = this.contextTables[this.registers[0x4F] & 1][1];

		// External RAM is mapped only when it is enabled and bit 3 of bitsLeft is clear. With bit
		// 3 set, accesses go to the clock registers.
		if (this.flagA && (this.bitsLeft & 8) == 0) {
			readMap[10] = this.outputBlocks[this.bankSelect * 2];
			readMap[11] = this.outputBlocks[this.bankSelect * 2 + 1];
		} else {
			readMap[10] = readMap[11] = null;
		}

		readMap[12] = this.blockBuffers[0];
		int bank = this.registers[0x70] & 7;
		// Bank 0 in register 0x70 maps to bank 1.
		readMap[13] = this.blockBuffers[bank != 0 ? bank : 1];
		readMap[14] = this.blockBuffers[0];
		// Page 15 holds OAM and I/O, so its accesses always go through the slow path.
		readMap[15] = null;

		byte[][] writeMap = this.writePages;
		// ROM and VRAM pages are never mapped for writes, so those writes always reach
		// writeMbcRegister or writeVram.
		writeMap[0] = writeMap[1] = writeMap[2] = writeMap[3] = null;
		writeMap[4] = writeMap[5] = writeMap[6] = writeMap[7] = null;
		writeMap[8] = writeMap[9] = null;

		if (this.flagA && (this.bitsLeft & 8) == 0) {
			writeMap[10] = this.outputBlocks[this.bankSelect * 2];
			writeMap[11] = this.outputBlocks[this.bankSelect * 2 + 1];
		} else {
			writeMap[10] = writeMap[11] = null;
		}

		writeMap[12] = this.blockBuffers[0];
		int bank2 = this.registers[0x70] & 7;
		writeMap[13] = this.blockBuffers[bank2 != 0 ? bank2 : 1];
		writeMap[14] = this.blockBuffers[0];
		writeMap[15] = null;
	}

	private final void writeIoRegister(int address, int value) {
		// Without cgbMode, writes to the colour-only registers are dropped.
		if (!this.cgbMode)
			switch (address) {
				case 77:
				case 79:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 104:
				case 105:
				case 106:
				case 107:
				case 112:
					return;
			}

		switch (address) {
			case 0:
				this.registers[address] = value;
				updateJoypadRegister();
				break;

			case 2:
				// Bits 7 and 0 together complete the transfer at once: the data reads 255 and an
				// interrupt is pulsed.
				if ((value & 129) == 129) {
					this.registers[1] = 255;
					updateJoypadInterrupt(8, 8);
					updateJoypadInterrupt(0, 8);
				}

				this.registers[2] = value;
				break;

			case 15:
				this.interruptFlags = value & 0x1F;
				break;

			case 77:
				// Only bit 0 is writable. Bit 7 keeps its stored value.
				this.registers[address] = (this.registers[address] & 0x80 | value & 0x01);
				break;

			case 85:
				hdmaTransfer(value);
				break;

			case 104:
				// Bit 6 is cleared. The index and the auto-increment bit in bit 7 are kept.
				this.registers[104] = (value & 191);
				this.registers[105] = this.colorIndexTable[value & 63];
				break;

			case 5:
			case 6:
			case 7:
			case 66:
			case 67:
			case 74:
			case 75:
				this.registers[address] = value;
				break;

			case 4:
				this.registers[address] = 0;
				break;

			case 64:
				setLcdControl(value);
				break;

			case 65:
				setLcdStatus(value);
				break;

			case 69:
				this.registers[address] = value;
				updateStatInterrupt();
				break;

			case 70:
				dmaOam(value);
				break;

			case 71:
				// An unchanged value skips rebuilding the tile rows.
				if (this.registers[71] == value) break;
				fillTileRow(0, 0, value);
				fillTileRow(8, 1, value);
				this.registers[71] = value;
				break;

			case 72:
				if (this.registers[72] == value) break;
				fillTileRow(64, 2, value);
				this.registers[72] = value;
				break;

			case 73:
				if (this.registers[73] == value) break;
				fillTileRow(72, 3, value);
				this.registers[73] = value;
				break;

			case 79:
				// Only bit 0 is significant. The other bits always read as 1.
				this.registers[address] = (value | 0xFE);
				updateRomMapping();
				break;

			case 81:
				this.registers[address] = value;
				break;

			case 82:
				this.registers[address] = (value & 0xF0);
				break;

			case 83:
				this.registers[address] = (value & 0x1F);
				break;

			case 84:
				this.registers[address] = (value & 0xF0);
				break;

			case 105:
				this.registers[105] = value;
				setPalette(this.registers[104] & 0x3F, value);

				if ((this.registers[104] & 0x80) != 0)
					this.registers[104] = (this.registers[104] + 1 & 0xBF);
				break;

			case 106:
				this.registers[106] = value & 191;
				this.registers[107] = this.colorIndexTable[64 + (value & 63)];
				break;

			case 107:
				this.registers[107] = value;
				setPalette(64 + (this.registers[106] & 63), value);

				if ((this.registers[106] & 0x80) != 0)
					this.registers[106] = (this.registers[106] + 1 & 0xBF);

				break;

			case 112:
				this.registers[address] = (value & 7);
				updateRomMapping();
				break;

			case 255:
				this.interruptEnable = value & 0x1F;
				break;

			default:
		}
	}

	private final int readIoRegister(int address) {
		switch (address) {
			case 2:
				int previous = this.registers[2];
				// Bit 7 is cleared after it is read, so it reads as set only once.
				this.registers[2] = (this.registers[2] & 0x7F);
				return previous;

			case 15:
				return this.interruptFlags;

			case 77:
			case 79:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 104:
			case 105:
			case 106:
			case 107:
			case 112:
				if (this.cgbMode)
					return this.registers[address];

				break;

			case 0:
			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
				return this.registers[address];

			case 255:
				return this.interruptEnable;

			default:
				return 255;
		}

		return 255;
	}

	private final void writeMbcRegister(int address, int value) {
		int region = address >> 12;

		switch (this.mbcType) {
			case 3:
				// Masking with 0xE pairs the 4 KiB regions into 8 KiB ranges.
				switch (region & 0xE) {
					case 0:
						this.flagA = (value & 0xF) == 10;
						break;

					case 2:
						// Bank 0 cannot be selected here. A write of 0 gives bank 1.
						if ((value &= 0x7F) == 0) value = 1;
						this.bankOffset2 = value & 0x7F;
						break;

					case 4:
						this.bitsLeft = value & 0xF;
						this.bankSelect = value & 3;
						break;

					case 6:
						setRtcLatch(value);
						break;
				}

				break;

			case 2:
				if ((address & 0x100) == 0) {
					this.flagA = (value & 0xF) == 10;
				} else if ((address & 0xE100) == 8448) {
					this.bankOffset2 = value & 0xF;
				}

				break;

			case 1:
				switch (region & 0xE) {
					case 0:
						this.flagA = (value & 0xF) == 10;
						break;

					case 2:
						if ((value &= 0x1F) == 0) value = 1;
						this.bankOffset2 = (this.bankOffset2 & 0x60 | value & 0x1F);
						break;

					case 4:
						if (this.doubleHeight)
							this.bankSelect = value & 3;
						else this.bankOffset2 = (this.bankOffset2 & 0x1F | (value & 3) << 5);
						break;

					case 6:
						this.doubleHeight = (value & 1) != 0;
						break;
				}

				break;

			case 15:
				switch (region & 0xF) {
					case 4:
					case 5:
						// The RAM bank is limited to 3 bits, and the write then falls through to
						// type 5.
						value &= 7;
						break;
				}
				// then handled like type 5

			case 5:
				switch (region & 0xF) {
					case 0:
					case 1:
						this.flagA = (value & 0xF) == 10;
						break;

					case 2:
						if ((value &= 0xFF) == 0) value = 1;
						// The bank number is 9 bits: the low byte comes from region 2 and bit 8
						// from region 3.
						this.bankOffset2 = (this.bankOffset2 & 0x100 | value & 0xFF);
						break;

					case 3:
						this.bankOffset2 = (this.bankOffset2 & 0xFF | (value & 1) << 8);
						break;

					case 4:
					case 5:
						this.bankSelect = value & 0xF;
						break;
				}

				break;

			case 195:
				switch (region & 0xE) {
					case 0:
						this.flagA = (value & 0xF) == 10;
						break;

					case 2:
						if ((value &= 0x7F) == 0) value = 1;
						this.bankOffset2 = value;
						break;

					case 4:
						this.bitsLeft = value & 0xF;
						this.bankSelect = value & 3;
						break;

					case 6:
						setRtcLatch(value);
						break;
				}

				break;

			case 193:
				switch (region & 0xE) {
					case 0:
						this.flagA = (value & 0xF) == 10;
						break;

					case 2:
						if ((value &= 0x1F) == 0) value = 1;
						this.bankOffset2 = (this.bankOffset2 & 0x60 | value & 0x1F);
						break;

					case 4:
						if (this.doubleHeight)
							this.bankSelect = value & 3;
						else this.bankOffset2 = (this.bankOffset2 & 0x1F | (value & 3) << 5);
						break;

					case 6:
						this.doubleHeight = (value & 1) != 0;
						break;
				}

				break;
		}

		// The mask wraps bank numbers only when the counts are powers of two.
		this.bankOffset2 &= this.romBankCount - 1;
		this.bankSelect &= this.ramBankCount - 1;
		updateRomMapping();
	}

	private final void writeMemory(int address, int value) {
		// Masking with 14 groups the address into 8 KiB regions.
		switch (address >> 12 & 14) {
			case 0:
			case 2:
			case 4:
			case 6:
				writeMbcRegister(address, value);
				break;

			case 8:
				writeVram(address & 8191, value);
				break;

			case 10:
				if (!this.flagA) break;
				// With bit 3 of bitsLeft set, this range writes the clock register.
				if ((this.bitsLeft & 8) != 0) {
					setRtcRegister(value);
					break;
				}

				this.outputBlocks[this.bankSelect * 2 + (address >> 12 & 1)][address & 0xFFF] = (byte)value;
				break;

			case 12:
				// 0xC000-0xCFFF always goes to bank 0. 0xD000-0xDFFF follows register 0x70.
				if ((address & 0xF000) == 49152) {
					this.blockBuffers[0][address & 0xFFF] = (byte)value;
					break;
				}
				int bank = this.registers[0x70] & 7;
				this.blockBuffers[bank != 0 ? bank : 1][address & 0xFFF] = (byte)value;
				break;

			case 14:
				// Echo area mirrors 0xC000-0xDDFF
				if (address < 65024) {
					writeMemory(address & 0xDFFF, value);
					break;
				}

				if ((address & 0xFF00) == 65024) {
					// 40 OAM slots of 4 bytes, 0xFE00-0xFE9F. Writes above that are dropped.
					if (address < 65184) {
						ObjectState slot = this.frameSlots[(address & 0xFF) >> 2];

						switch (address & 3) {
							case 0:
								slot.positionX = value;
								break;

							case 1:
								slot.positionY = value;
								break;

							case 2:
								slot.width = value;
								slot.enabled = true;
								break;

							case 3:
								slot.height = value;
								slot.enabled = true;
								break;
						}
					}

					break;
				}

				// Writes to 0xFF10-0xFF3F are ignored.
				if (address < 65296 || address > 65343) {
					// 0xFF80-0xFFFE is stored as plain bytes. 0xFFFF goes to writeIoRegister as
					// the interrupt enable.
					if ((address & 0xFF80) != 65408 || address == 65535) {
						writeIoRegister(address & 0xFF, value);
						break;
					}

					this.registers[address & 0xFF] = value;
				}

				break;
		}
	}
}
