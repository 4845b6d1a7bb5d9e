package game;

import engine.base.anim.BgLayer;
import engine.base.core.frame.FrameSource;
import engine.base.gfx.ImageUtil;
import engine.base.res.BinReader;
import engine.base.ui.Canvas;
import engine.base.ui.RecordReader;

public final class GameScreen implements FrameSource {
	private int[]		bounceX			= {128, 106, 30, 105, 175};
	private int[]		bounceY			= {251, 197, 207, 229, 230};
	private int[]		bounceKind		= {1, 0, 1, 1, 1};
	private int			bounceDir		= -1;
	public boolean[]	cleared			= new boolean[20];
	private int			actionType		= 0;
	private boolean		busy2			= false;
	public boolean		inputBlocked	= false;

	private GameCore	owner			= null;

	private BinReader	background;

	public BinReader	sprites;
	private BinReader	arrowImages;
	public BinReader	bgImages;
	private BinReader	buttonImages;
	private boolean		editing			= false;
	private int			dialogResult	= -1;

	public int			scrollOffset2	= 0;
	public boolean[]	enabled;
	public static final int[]	LEVEL_COSTS;
	public static final int[]	GRID_X;
	public static final int[]	GRID_Y;
	public static final int[]	GRID_ROWS;
	public String[]		labels2;
	public int[]		levelValues;
	public String[]		cardNames;
	public String[]		names;
	private int			flagBits		= 0;

	private RecordReader	textBox;
	private RecordReader	script;

	private int			frameCount		= 0;
	private int			animPhase		= 0;
	private int			currentId;
	private int			currentAmount;
	private boolean		dirty			= false;

	private int			fadeSpeed		= 1;
	public int			delay			= 120;											// 过渡动画

	private int[]		frameTable		= {52, 58, 56, 55, 85, 75, 43, 59, 46, 63, 37, 44, 41, 60, 80, 100, 83, 90,
			41, 48, 40, 62, 63, 69, 76, 91, 121, 106};							// 人物自身图标属性

	private int			frame			= 0;
	private boolean		exitRequested	= false;

	private String		message			= "0\u952e\u8df3\u8fc7";						// 顶端文字
	private int			mode			= 0;
	private boolean		flagA			= false;

	private int			scrollOffset	= 0;
	private boolean		animFinished	= false;
	private boolean		showFlash		= false;
	private boolean		showBonus		= false;
	private boolean		showCombo		= false;

	private int			eventA			= 0;
	private int			eventB			= 0;
	private int			bonusStep		= 0;

	private boolean		flagK			= false;
	private BgLayer		anim;
	private int			comboFrame		= 0;
	private int[]		dataA;
	private int[]		dataB;
	private int[]		comboPos		= {109, 231, 130, 207, 183, 207};
	private int			cursorIndex		= 0;
	private int[]		animFramesA		= {4, 5, 6, 7, 12, 13, 14, 7, 8, 9, 10, 7, 16, 17, 18, 18, 20, 21, 22};
	private int[]		animFramesB		= {5, 6, 7, 12, 13, 14, 15, 8, 9, 10, 11, 16, 17, 18, 19, 20, 21, 22, 23};
	private int[]		spriteX			= {179, 284, 205, 234, 166, 231, 133, 177, 158, 167, 184, 149, 185, 132, 102,
			258, 88, 297, 36, 302, 13, 266, 48, 202, 39, 169, 54, 129, 46, 92, 80, 76, 114, 70, 161, 54, 143, 19};
	private int[]		counterPos		= {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 145, 166, 194, 152, 175, 142,
			190, 108, 0, 0, 0, 0, 0, 0, 0, 0, 89, 57, 0, 0, 187, 16, 119, 14};
	private int[]		bottomPos		= {155, 291, 185, 265, 217, 222, 0, 0, 100, 283, 50, 284, 12, 290, 2, 246, 138,
			163, 176, 151, 175, 141, 189, 108, 20, 176, 12, 127, 61, 93, 0, 63, 89, 55, 135, 58, 175, 16, 117, 12};
	private int			blinkTimer		= 0;

	private int			blinkFrame		= 0;


	/**
	 * Step 0 must run before step 1. It reads field 0 as the intro image offset and field 1 as the
	 * intro text, then drops the script reader. Step 1 re-creates it above and rereads the same
	 * record as a list of dialogue entries.
	 */
	public final void loadStage(int stage, int step) {
		if (script == null) {
			script = new RecordReader();
		}
		if (textBox == null) {
			textBox = new RecordReader();
		}
		try {
			if (step == 0) {
				script.setText(background.readRecord(stage));
				frameCount = Integer.parseInt(script.getField(0));
				textBox.setText(script.getField(1));
				script.close();
				script = null;
				setupPanel(0);
			}
			if (step == 1) {
				exitRequested = false;
				script.setText(background.readRecord(stage));
				animPhase = 0;
				nextEntry();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupPanel(int kind) {
		if (kind == 0) {
			textBox.setColors(0xffffff, 0xff0000);
			textBox.setFrame(220, 0x7d00, '|');
			textBox.setRect(10, 160, 220, 120);
		} else {
			textBox.setColors(0xffffff, 0xff0000);
			textBox.setFrame(200, 60, '|');
			textBox.setAlign(2);
			textBox.setStyle(1);
		}
	}

	/**
	 * Each entry takes three fields: speaker id, frame amount and text. It returns false once
	 * animPhase passes script.count, which callers treat as the end of the dialogue.
	 */
	private boolean nextEntry() {
		if (animPhase < script.count) {
			currentId = Integer.parseInt(script.getField(animPhase));
			currentAmount = Integer.parseInt(script.getField(animPhase + 1));
			dirty = false;
			// An amount of 10 or more marks a mirrored portrait on the right side, so 12 means
			// frame 2, flipped.
			if (currentAmount >= 10) {
				currentAmount -= 10;
				dirty = true;
			}
			textBox.setText(script.getField(animPhase + 2));
			setupPanel(1);
			animPhase += 3;
			return true;
		}
		return false;
	}

	private void updateIntro() {
		Canvas.clearScreen(0);
		if (Strings.language == 111)
			frameCount = 7;
		bgImages.select(0 + frameCount);
		Canvas.graphics.drawImage(bgImages.image, 240 / 2, (160 - bgImages.image.getHeight()) / 2, 17);
		// Holding key 53 or the select key (-5) makes the text reveal five times faster.
		fadeSpeed = (Canvas.lastKeyCode != 53 && Canvas.lastKeyCode != -5) ? 1 : 5;
		if (textBox.hitTest(20, fadeSpeed, 17)) {
			drawBorderBox(2, 0, 236, 310, 0, -1);
			if (Canvas.keyCode == -6 || Canvas.keyCode == -5 || Canvas.keyCode == 53) {
				if (owner.busyFlag) {
					owner.setStep(0);
					owner.markPagerBusy();
					return;
				} else {
					delay = 20;
				}
			}
		}
		// A delay of 120 means no fade is running. Any other value fades to black at 20, 40, 60,
		// 80, 100 and then resets to 120, which takes five frames.
		if (delay != 120) {
			ImageUtil.fillRect(0, 0, 240, 320, 0x000000, delay);
			delay += 20;
			if (delay > 100) {
				delay = 120;
				if (owner.busyFlag) {
					owner.markPagerBusy();
				}
			}
		}
	}

	// The icon is always drawn at the fixed bottom corner positions.
	private void drawIcon(int x, int y) {
		bgImages.select(13 + currentId);
		// frameTable holds a width and height pair per speaker id, so id 3 reads entries 6 and 7,
		// giving 43 by 59. The frame strip is sliced by currentAmount * w.
		int w = frameTable[(currentId << 1)];
		int h = frameTable[(currentId << 1) + 1];
		if (dirty) {
			if (currentId == 2) {
				ImageUtil.drawFrameFlipped(bgImages.image, 234 - w + 5, 237 - h, currentAmount * w, 0, w, h, 2);
			} else {
				ImageUtil.drawFrameFlipped(bgImages.image, 234 - w, 237 - h, currentAmount * w, 0, w, h, 2);
			}
		} else if (currentId == 2) {
			ImageUtil.drawFrame(bgImages.image, 1, 237, w * currentAmount, 0, w, h, 36);
		} else {
			ImageUtil.drawFrame(bgImages.image, 6, 237, w * currentAmount, 0, w, h, 36);
		}
	}

	private void drawScene(boolean looping) {
		if (inputBlocked) {
			return;
		}
		drawIcon(6, 237);
		drawDialogBox(6, 248, 228, 60);
		sprites.select(6);
		ImageUtil.drawFrame(sprites.image, 120 * 2, 160 * 2, frame > 2 ? sprites.image.getWidth() >> 1 : 0, 0,
				sprites.image.getWidth() >> 1, sprites.image.getHeight(), 40);
		sprites.select(5);
		Canvas.graphics.drawImage(sprites.image, 237, 317 - (frame <= 2 ? 4 : 0), 40);
		// frame cycles 0..3. The bubble uses the right half of its sprite only on frame 3, and the
		// arrow bobs 4 pixels on frames 0..2.
		frame++;
		frame %= 4;

		textBox.drawBox(20, 124 * 2, 23, 20);
		// Input only advances the dialogue while no fade is running, so a key press during a fade
		// can't skip an entry.
		if (delay == 120 && textBox.isPressed(Canvas.keyCode)) {
			if (!nextEntry()) {
				if (looping) {
					delay = 20;
				} else {
					exitRequested = true;
				}
			}
		}
		if (looping && delay != 120) {
			ImageUtil.fillRect(0, 0, 240, 320, 0x000000, delay);
			delay += 20;
			if (delay > 100) {
				delay = 120;
				exitRequested = true;
			}
		}
		if (Canvas.keyCode == 48) {
			exitRequested = true;
		}
		if (exitRequested) {
			if (owner.busyFlag) {
				owner.markPagerBusy();
			} else {
				owner.navigate(0, true);
			}
		}
		// Drawing the text in white at four one-pixel offsets and then in black on top gives it an
		// outline.
		Canvas.graphics.setColor(-1);
		Canvas.graphics.drawString(message, 240 - 1, 0, 24);
		Canvas.graphics.drawString(message, 240, -1, 24);
		Canvas.graphics.drawString(message, 240 + 1, 0, 24);
		Canvas.graphics.drawString(message, 240, 1, 24);
		Canvas.graphics.setColor(0x000000);
		Canvas.graphics.drawString(message, 240, 0, 24);
	}

	public final void setMode(int mode) {
		this.mode = mode;
		animPhase = 0;
		flagA = false;
		GameScene.comboCount = mode;

		switch (mode) {
			case 4 :
				dataA = new int[20];
				dataB = new int[20];
				// A scrollOffset above zero starts the wipe in drawOverlay. The -100 values mark
				// every particle slot as free.
				scrollOffset = 10;
				for (int index = 0; index < 20; index++) {
					dataA[index] = -100;
					dataB[index] = -100;
				}
				return;
			case 6 :
				owner.scene.enterMode6();
				return;
			case 19 :
				owner.scene.enterMode19();
				break;
			default :
				break;
		}
	}

	private void drawOverlay() {
		if (mode == 5) {
			if (!flagK || anim == null) {
				flagK = true;
				try {
					anim = new BgLayer();
					anim.init(bgImages.select(9), 1, 5, 2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				anim.paint(Canvas.graphics, 0, -15, 20);
				anim.setSpeed(-1);
			}
			anim.paint(Canvas.graphics, 0, -15, 20);
			anim.setSpeed(-1);
		} else {
			bgImages.select(9);
			Canvas.graphics.drawImage(bgImages.image, 0, 0, 20);
		}

		if (animFinished) {
			bgImages.select(29);
			Canvas.graphics.drawImage(bgImages.image, 112, 190, 20);
			// eventA cycles 0..3, so i is 0 for two frames and 1 for two frames. Each image has
			// its own offset.
			int i = eventA / 2;
			bgImages.select(30 + i);
			Canvas.graphics.drawImage(bgImages.image, i == 0 ? 95 : 100, i == 0 ? 183 : 178, 20);
			eventA++;
			if (eventA >= 4) {
				eventA = 0;
			}
		}
		if (showFlash) {
			// This blinks on even steps until step 10 and then stays on. The counter is capped at
			// 10 so it never overflows.
			if ((eventB < 10 && eventB % 2 == 0) || eventB >= 10) {
				bgImages.select(28);
				Canvas.graphics.drawImage(bgImages.image, 54, 192, 20);
			}
			eventB++;
			if (eventB > 10) {
				eventB = 10;
			}
		}
		if (showCombo) {
			for (int index = 0; index < 3; index++) {
				int px = comboPos[index << 1];
				int py = comboPos[(index << 1) + 1];
				int j = index;
				bgImages.select(33 + (comboFrame / 2 + j) % 4);
				Canvas.graphics.drawImage(bgImages.image, px, py, 33);
				// A particle spawns only on alternate frames for sources whose current frame is
				// even. It takes the first free slot, and when all 20 slots are used no particle
				// spawns.
				if ((((comboFrame / 2 + j) % 4) % 2) == 0 && (comboFrame % 2) == 0) {
					int k = j;
					for (int i = 0; i < 20; i++) {
						if (dataA[i] == -100) {
							dataA[i] = comboPos[k << 1] - Canvas.randomValue(0, 20);
							dataB[i] = comboPos[(k << 1) + 1] - Canvas.randomValue(0, 20);
							break;
						}
					}
				}
			}
			for (int index = 0; index < 20; index++) {
				if (dataA[index] != -100) {
					bgImages.select(27);
					Canvas.graphics.drawImage(bgImages.image, dataA[index], dataB[index], 40);
					dataA[index] -= 20;
					dataB[index] -= 10;
					// Particles drift 20 left and 10 up per frame and free their slot once x
					// reaches 0 or less.
					if (dataA[index] <= 0) {
						dataA[index] = -100;
						dataB[index] = -100;
					}
				}
			}
			// comboFrame cycles 0..7, so each source image lasts two frames across a four-image
			// loop.
			comboFrame++;
			comboFrame %= 8;
		}
		if (showBonus) {
			if ((bonusStep < 10 && bonusStep % 2 == 0) || bonusStep >= 10) {
				bgImages.select(32);
				Canvas.graphics.drawImage(bgImages.image, 162, 209, 20);
				bgImages.select(37);
				Canvas.graphics.drawImage(bgImages.image, 76, 222, 20);
			}
			bonusStep++;
			if (bonusStep > 10) {
				bonusStep = 10;
			}
		}

		// The wipe grows 10 pixels a frame up to the full 320. Only when it is reached in mode 4
		// does the screen move on to mode 5, and it does so once, because mode changes.
		if (scrollOffset > 0) {
			ImageUtil.fillRect(0, 320 - scrollOffset, 240, scrollOffset, 0x6176ff, 20);
			scrollOffset += 10;
			if (scrollOffset > 320) {
				scrollOffset = 320;
				if (mode == 4) {
					owner.markPagerBusy();
					mode = 5;
				}
			}
		}
		if (mode == 5) {
			if (animPhase == 15) {
				animFinished = false;
				showFlash = true;
			}
			if (animPhase == 21) {
				showBonus = true;
			}
			if (animPhase == 24) {
				showCombo = true;
			}

			owner.scene.counter = 0;
		}
	}

	public final void setSelected(int cursorIndex) {
		this.cursorIndex = cursorIndex;
	}

	private void drawTopButtons() {
		int blink = blinkTimer > 0 ? 1 : 0;
		// animFramesA[i] and animFramesB[i] are the two node indices (plus 4) joined by link i,
		// and spriteX holds an x,y pair per link. Only links touching the cursor node are drawn,
		// at full opacity when both ends are cleared and faded otherwise.
		for (int index = 0; index < animFramesA.length; index++) {
			if (blink != 0) {
				buttonImages.setFrame(index + 15, (byte) 0xff, 100);
			} else if (animFramesA[index] == cursorIndex + 4 || animFramesB[index] == cursorIndex + 4) {
				if (cleared[animFramesA[index] - 4] && cleared[animFramesB[index] - 4]) {
					buttonImages.select(index + 15);
				} else {
					buttonImages.setFrame(index + 15, (byte) 100);
				}
			} else {
				continue;
			}
			Canvas.graphics.drawImage(buttonImages.image, spriteX[index << 1], spriteX[(index << 1) + 1], 20);
		}
	}

	private void drawBottomButtons() {
		int blink = blinkTimer > 0 ? 1 : 0;
		// blinkTimer counts from 1 to 5 and then returns to 0. While it is non-zero every button
		// is drawn at full alpha.
		if (blinkTimer > 0) {
			blinkTimer++;
			if (blinkTimer > 5) {
				blinkTimer = 0;
			}
		}
		if (blink != 0) {
			for (int index = 0; index < 20; index++) {
				if (index != 3) {
					// Node 3 has no button image, so nodes above 3 shift their image index down by
					// one.
					buttonImages.setFrame(index + 36 + (index > 3 ? -1 : 0), (byte) 0xff, 100);
					Canvas.graphics.drawImage(buttonImages.image, bottomPos[(index << 1)], bottomPos[(index << 1) + 1], 20);
				}
			}
		} else {
			for (int index = 0; index < animFramesA.length; index++) {
				int other = 0;
				if (animFramesA[index] == cursorIndex + 4) {
					other = animFramesB[index] - 4;
				}
				if (animFramesB[index] == cursorIndex + 4) {
					other = animFramesA[index] - 4;
				}
				if (other != 3 && (cursorIndex != other)) {
					if (!cleared[other]) {
						buttonImages.setFrame(other + 36 + (other > 3 ? -1 : 0), (byte) 100);
					} else {
						buttonImages.select(other + 36 + (other > 3 ? -1 : 0));
					}
					// Bit n of flagBits marks node n. Flagged nodes skip the plain draw here and
					// blink on even blinkFrame values below.
					if (((flagBits >> other) & 1) == 0) {
						Canvas.graphics.drawImage(buttonImages.image, bottomPos[(other << 1)], bottomPos[(other << 1) + 1], 20);
					}
				}
			}
			if ((blinkFrame % 2) == 0) {
				for (int index = 0; index < 20; index++) {
					if ((((flagBits >> index) & 1) > 0) && index != 3 && index != cursorIndex) {
						buttonImages.select(index + 36 + (index > 3 ? -1 : 0));
						Canvas.graphics.drawImage(buttonImages.image, bottomPos[(index << 1)], bottomPos[(index << 1) + 1], 20);
					}
				}
				if (cursorIndex != 3) {
					buttonImages.select(cursorIndex + 36 + (cursorIndex > 3 ? -1 : 0));
					Canvas.graphics.drawImage(buttonImages.image, bottomPos[(cursorIndex << 1)], bottomPos[(cursorIndex << 1) + 1],
							20);
				}
			}
			blinkFrame++;
		}
	}

	private void drawBouncers() {
		for (int index = 0; index < 5; index++) {
			Canvas.graphics.drawImage(buttonImages.select(34 + bounceKind[index]), bounceX[index], bounceY[index], 20);
			bounceX[index] += bounceDir;
		}
		// All five move together. The direction reverses when entry 4 drops below -20 or entry 2
		// passes 260.
		int x = bounceX[2];
		int y = bounceX[4];
		if (y < -20) {
			bounceDir = -bounceDir;
		}
		if (x > 220 + 40) {
			bounceDir = -bounceDir;
		}
	}

	private void drawCounter(int index, int base, int value) {
		int count;
		// One image step per 3 units. Values 0..2 draw nothing, and a value of 7 selects base + 1.
		// counterPos is indexed from node 4 onward.
		if ((count = value / 3) > 0) {
			buttonImages.select(base + count - 1);
			Canvas.graphics.drawImage(buttonImages.image, counterPos[(index - 4) << 1], counterPos[((index - 4) << 1) + 1], 20);
		}
	}

	public final BinReader getSprite(int index) {
		return arrowImages;
	}

	private void drawPanel(int x, int y, int row, int mask, int values, int count) {
		if (busy2 && !editing) {
			switch (Canvas.keyCode) {
				case -2 :
				case 56 :
					actionType = Canvas.increaseValue(actionType, count, true);
					break;
				case -1 :
				case 50 :
					actionType = Canvas.decreaseValue(actionType, count, true);
					break;
				case -7 :
					dialogResult = -1;
					busy2 = false;
					break;
				default :
					break;
			}
		}
		x++;
		y += 5;
		sprites.select(75);
		Canvas.graphics.drawImage(sprites.image, x, y + row * 18, 20);
		Canvas.drawImage(sprites.image, x + 40, y + row * 18, 20);
		x += 12;
		sprites.select(19);

		// values packs one 4-bit digit per row, with row i at bits 4i..4i+3. A clear bit i in mask
		// dims that row.
		for (int i = 0; i < count; i++) {
			Canvas.drawRegion(sprites.image, x, y + i * 18, 0, 12 * ((values >> (i << 2)) & 15), 24, 12);
			if (((mask >> i) & 1) == 0) {
				ImageUtil.fillRect(x, y + i * 18, 24, 12, 0x000000, 24);
			}
		}
	}

	private void drawStatusBar(int x, int y, int iconIndex, int seconds, int gaugeValue, int maxValue, int bars, boolean lit,
			int coins, int bonus, int score) {
		if (!lit) {
			sprites.setFrame(49, (byte) 4);
		} else {
			sprites.select(49);
		}
		Canvas.graphics.drawImage(sprites.image, 120, y, 17);
		int scoreCopy = score;
		int bonusCopy = bonus;
		int coinCopy = coins;
		int seconds2 = seconds;
		x = 30 + 15;
		y += 16;
		if (true) {
			sprites.select(50);
			Canvas.graphics.drawImage(sprites.image, x, y, 20);
			x += 15;
			y += 2;
			drawDigitsWithIcon(x, y, coinCopy / 100, 0);
			drawDigitsWithIcon(x + 15, y, coinCopy % 100, 3);
			drawDigitsWithIcon(x + 15 + 20, y, bonusCopy, 3);
			drawDigitsWithIcon(x + 15 + 20 + 20, y, scoreCopy, 0);
			x += 75;
		}

		// 计时
		if (true) {
			// Elapsed seconds are split for display, so 3725 shows as 01, 02, 05.
			int hours = seconds2 / 3600;
			int minutes = (seconds2 / 60) % 60;
			int secs = seconds2 % 60;
			sprites.select(48);
			drawDigitsWithIcon(x, y, hours, 1);
			x += 21;
			drawDigitsWithIcon(x, y, minutes, 1);
			x += 21;
			drawDigitsWithIcon(x, y, secs, 0);
		}

		x = 44;
		y += 10;
		if (true) {
			int bars2 = bars;
			sprites.select(38);
			Canvas.graphics.drawImage(sprites.image, x, y, 20);
			Canvas.graphics.setColor(0);

			// The signal icon shows three bars. Black rectangles cover the missing ones, tallest
			// first, so bars 0 hides all three.
			if (bars2 < 3) {
				Canvas.graphics.fillRect(x + 7, y + 1, 2, 7);
			}
			if (bars2 < 2) {
				Canvas.graphics.fillRect(x + 4, y + 3, 2, 5);
			}
			if (bars2 < 1) {
				Canvas.graphics.fillRect(x + 1, y + 5, 2, 3);
			}
		}

		int iconBase = iconIndex;
		y -= 25;
		x += 3;
		if (true) {
			int iconY = y;
			int iconX = x;
			sprites.select(51);
			Canvas.graphics.drawImage(sprites.image, iconX, iconY, 20);
			sprites.select(46);
			Canvas.drawRegion(sprites.image, iconX + 12, iconY + 1, iconBase * 7, 0, 7, 7);
		}

		y += 26;
		x += 11;
		if (true) {
			int gaugeY = y;
			int gaugeX = x;
			Canvas.graphics.setColor(0xffffff);
			Canvas.graphics.fillRect(gaugeX, gaugeY + 1, 110, 7);
			Canvas.graphics.setColor(0xff0000);
			// The fill is scaled to 108 inner pixels for a maximum of 110, so 55 draws 54 pixels.
			Canvas.graphics.fillRect(gaugeX + 1, gaugeY + 2, (gaugeValue * 108) / 110, 5);
		}
		x += 3;
		y += 1;
		if (true) {
			drawDigitsWithIcon(x + 110 + 2, y, gaugeValue, 2);
		}
	}

	/**
	 * Only two digits are drawn, so values must stay within 0..99. kind picks the suffix glyph at
	 * cells 10 to 13.
	 */
	private void drawDigitsWithIcon(int x, int y, int value, int kind) {
		sprites.select(48);
		Canvas.drawRegion(sprites.image, x, y, (value / 10) * 7, 0, 7, 7);
		x += 7;
		Canvas.drawRegion(sprites.image, x, y, (value % 10) * 7, 0, 7, 7);
		x += 7;
		Canvas.drawRegion(sprites.image, x, y, ((kind == 1) ? 10 : (kind == 2) ? 11 : (kind == 3) ? 12 : 13) * 7, 0, 7, 7);
	}

	private void drawPaddedNumber(int x, int y, int value, boolean lit, int minDigits) {
		sprites.select(45);
		int length = new StringBuffer().append(value).append("").toString().length();
		// Leading zeros pad the number to minDigits. Digits are drawn from the last one leftward,
		// 7 pixels apart.
		if (minDigits > length) {
			length = minDigits;
		}
		if (!lit) {
			x += 7 * (length - 1);
		}
		for (int i = 0; i < length; i++) {
			ImageUtil.drawFrame(sprites.image, x, y, 14 + (value % 10) * 7, 0, 7, 7, lit ? 24 : 20);
			value /= 10;
			x -= 7;
		}
	}

	private void drawNumber(int x, int y, int value, boolean lit) {
		sprites.select(46);
		int length = new StringBuffer().append(value).append("").toString().length();
		// Unlit numbers have x moved to the last digit so they grow rightward from x. Lit numbers
		// use right-anchored drawing from x.
		if (!lit) {
			x += 7 * (length - 1);
		}
		for (int i = 0; i < length; i++) {
			ImageUtil.drawFrame(sprites.image, x, y, (value % 10) * 7, 0, 7, 7, lit ? 24 : 20);
			value /= 10;
			x -= 7;
		}
	}


}
