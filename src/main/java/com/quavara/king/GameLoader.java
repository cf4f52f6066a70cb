/*
 * Loads and frees the game's images, MIDI music, save record, map, scene and sprite part data on a
 * background thread, and draws sprites from that data. startLoading stores a mode in the static
 * loadMode and starts run(), which clears the previous level or menu data, reads resources in a
 * fixed order and sets loadDone to 1 at the end; callers poll loadDone. The scene table read from
 * /si<stage> decides which map, trap, enemy and tile images are read. Per-enemy and per-trap rows
 * are merged into flat arrays with offset tables, and the draw methods index those. All loaded
 * state is static, so it is shared with whatever thread draws.
 */
package com.quavara.king;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run() performs the load chosen by startLoading; midiStream is the
 * only instance field, and everything else lives in static fields.
 */
public final class GameLoader implements GameConfig, Runnable {
	public static Image splashImage;
	public static Image[] iconImages = new Image[5];
	/**
	 * Caches the VolumeControl of the player last passed to setMusicVolume; it is replaced on
	 * every call.
	 */
	private static VolumeControl volumeControl;
	/**
	 * The current background player. loadMusic replaces it without closing the previous one, so
	 * callers close it first through closeMusic or clearMenuImages.
	 */
	public static Player musicPlayer;

	/**
	 * Source sheet for drawActorSprite, read from act/ai by loadSpriteImages(1).
	 */
	private static Image actAiImage;
	/**
	 * One image per entry of sceneInfo[6], in list order; drawEnemySprite's image argument indexes
	 * this array, not the enemy id.
	 */
	private static Image[] enemyImages;
	/**
	 * Seven slots reused across screens, so a slot's content depends on the last loader: slot 0
	 * may be logo0, menu6, pass0, menu4 or menu0, and slot 5 is the sheet drawStaticParts cuts
	 * from.
	 */
	public static Image[] menuImages = new Image[7];
	/**
	 * One image per entry of sceneInfo[7], in list order; drawTrapSprite's image argument indexes
	 * it.
	 */
	private static Image[] trapImages;
	/**
	 * Set from "s" plus sceneInfo[4][2] or sceneInfo[4][3]; when both are set, the second one
	 * wins.
	 */
	public static Image stageImage;
	/**
	 * Two sheets, e0 and e1; in drawPartList mode 0 the first short of each part picks one of
	 * them.
	 */
	private static Image[] effectImages = new Image[2];
	/**
	 * Slots 0 and 1 hold other0 and other1, slots 2 and 3 hold other2 and other3 only on stages 12
	 * and 13, slots 4 and 5 hold head0 and head1, and slot 6 holds other4. Slot 0 is also the
	 * digit strip drawNumber reads.
	 */
	public static Image[] headImages = new Image[7];
	private static Image foodImage;
	/**
	 * 16 by 16 tiles cut from the stage's tile sheet; there are sceneInfo[4][7] entries.
	 */
	public static Image[] mapTiles;
	/**
	 * Loaded only on stage 0; drawPartList mode 5 draws from it.
	 */
	private static Image backdropImage;

	/**
	 * A 16 by 16 image filled black, created on the first call to loadMenuImages(0) and kept
	 * afterwards; its pixels size rgbPixels and alphaPixels.
	 */
	public static Image blankImage;
	private static Graphics blankGraphics;
	/**
	 * Written by startLoading and read by run on the new thread. It is static, so a second
	 * startLoading issued before the first thread reaches its switch changes which load that
	 * thread runs.
	 */
	private static byte loadMode;

	/**
	 * 0 while a load is in progress and 1 once run has finished a branch. If run throws, the flag
	 * stays at 0.
	 */
	public static int loadDone;

	private static Random random = new Random();

	private static int[] rgbPixels;
	/**
	 * Holds 256 ints, one per pixel of blankImage, which matches the 16 by 16 block drawTinted
	 * draws.
	 */
	public static int[] alphaPixels;

	/**
	 * Stream opened by the latest loadMusic call and handed to Manager.createPlayer.
	 */
	private InputStream midiStream = null;

	/**
	 * Indexed by (facing << 3) + transform. The first eight entries map each transform to itself.
	 * The second eight swap them in pairs: 0 with 2, 1 with 3, 4 with 5, and 6 with 7.
	 */
	private static byte[] transformTable = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7,
			2, 3, 0, 1, 5, 4, 7, 6 };
	/**
	 * drawNumber reads only indices 3 to 5, which give a digit width of 8, a height of 11 and a
	 * source y of 104.
	 */
	private static final byte[] numberLayout = new byte[] { 0x08, 0x0B, 0x5D,
			0x08, 0x0B, 0x68 };
	public static final byte[][] animFrameTable = new byte[][] { new byte[1],
			new byte[] { 0x01 }, new byte[] { 0x02 }, new byte[] { 0x03 },
			new byte[] { 0x04 }, new byte[] { 0x05 }, new byte[] { 0x06 },
			new byte[] { 0x07 }, new byte[] { 0x08 }, new byte[] { 0x09 },
			new byte[] { 0x0A, 0x0A, 0x0A, 0x0B, 0x0B, 0x0B, 0x0C, 0x0C, 0x0C },
			new byte[] { 0x0E, 0x0E, 0x0E, 0x0D, 0x0D, 0x0D, 0x0F, 0x0F, 0x0F } };
	/**
	 * Each row is a run of four-short parts. Most rows have one part, and the longest have nine.
	 */
	public static final short[][] spriteParts = new short[][] {
			new short[] { 0, 120, -17, -5 },
			new short[] { 0, 128, -8, -19 },
			new short[] { 0, 0, -6, -16 },
			new short[] { 0, 48, -13, -14 },
			new short[] { 0, 56, -10, -9 },
			new short[] { 0, 72, -11, -15 },
			new short[] { 0, 80, -4, -30 },
			new short[] { 0, 88, -9, -10, 0, 96, -1, -18 },
			new short[] { 0, 104, -11, -17 },
			new short[] { 0, 112, -10, -18 },
			new short[] { 0, 64, -14, -15, 0, 40, -16, -13, 0, 32, -10, -20,
					0, 32, 13, -17, 0, 40, 17, -10 },
			new short[] { 0, 64, -14, -15, 0, 32, -14, -14, 0, 40, -5, -16,
					0, 40, -6, -17, 0, 24, -12, -23, 0, 24, 14, -19 },
			new short[] { 0, 64, -14, -15, 0, 40, -16, -13, 0, 32, -6, -17,
					0, 40, 14, -14, 0, 40, 20, -17, 0, 40, -15, -22 },
			new short[] { 0, 16, -13, -11, 0, 8, -14, -16, 0, 40, 13, -8,
					0, 24, 4, -22, 0, 40, -16, -9, 0, 40, -11, -16,
					0, 32, 13, -13, 0, 40, -17, -14, 0, 40, -3, -15 },
			new short[] { 0, 16, -13, -11, 0, 8, -14, -16, 0, 40, 13, -8,
					0, 32, 15, -11, 0, 32, -18, -14, 0, 40, -10, -18,
					0, 32, -14, -18, 0, 32, 6, -18, 0, 40, 2, -15 },
			new short[] { 0, 16, -13, -11, 0, 8, -14, -16, 0, 40, 13, -9,
					0, 40, -7, -20, 0, 40, -14, -15, 0, 32, -16, -11,
					0, 32, 5, -19 } };
	public static final short[] propRects = new short[] { 15, 16, 11, 16,
			31, 0, 21, 5, 31, 5, 25, 11, 52, 0, 5, 4, 56, 5, 2, 2, 58, 8, 1, 1,
			26, 17, 24, 16, 50, 17, 19, 9, 60, 0, 28, 15, 70, 16, 21, 15,
			92, 1, 9, 30, 103, 1, 17, 12, 120, 1, 13, 8, 101, 13, 22, 17,
			124, 12, 21, 18, 0, 0, 30, 13, 0, 15, 15, 19 };
	static final byte[][] stateSteps = {
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[] { 0, 0, 0, 0, 6, 0, 4, 0, 2, 0, 0, 0, 0, 0 },
			new byte[1],
			new byte[] { -9, -20, -12, -15, -9, -8, -9, 8, -9, 15, -12, 20,
					-10, -20, -9, 20, -15, 0, 0, 0 },
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1],
			new byte[1]
	};
	public static final byte[] pairTable = new byte[] { -9, -30, -12, -25, -9,
			-15, -9, 15, -9, 25, -12, 30, -10, -25, -9, 25, -15, 0, 0, 0 };
	public static short[] effectRects = new short[] { 0, 0, 56, 8, 0, 8, 19, 17,
			59, 0, 29, 8, 0, 29, 51, 7, 0, 36, 26, 11, 0, 48, 22, 26,
			22, 52, 26, 22, 26, 36, 39, 16, 48, 61, 35, 13, 65, 46, 14, 15,
			81, 46, 14, 15, 65, 36, 25, 10, 60, 28, 33, 8, 20, 8, 69, 20,
			55, 113, 7, 5, 46, 120, 8, 7, 28, 41, 19, 8, 48, 41, 18, 11,
			73, 34, 29, 28, 49, 52, 23, 9, 126, 32, 28, 31, 0, 49, 48, 14,
			0, 63, 45, 14, 0, 77, 45, 13, 142, 0, 19, 31, 195, 0, 6, 21,
			202, 0, 29, 14, 249, 94, 34, 15, 85, 126, 27, 15, 86, 141, 31, 12,
			62, 110, 12, 17, 90, 0, 33, 26, 0, 40, 27, 9, 253, 111, 29, 15,
			254, 127, 29, 16 };
	/**
	 * The first short of every part is 0 or 1, the range of effectImages that drawPartList mode 0
	 * indexes with it.
	 */
	public static short[][] effectParts = new short[][] {
			new short[] { 0, 168, -48, -14, 0, 170, 0, -14 },
			new short[] { 0, 192, -31, -31 },
			new short[] { 0, 200, -38, -33, 0, 208, -36, -47 },
			new short[] { 0, 264, -7, -44, 0, 216, 22, -44 },
			new short[] { 1, 64, 4, -69, 1, 88, -21, -68, 1, 72, -35, -65 },
			new short[] { 1, 8, 36, -54, 1, 0, -3, -62 },
			new short[] { 1, 48, 30, -53, 1, 40, -37, -62 },
			new short[] { 1, 40, -32, -73, 0, 264, -32, -76, 0, 216, -3, -76 },
			new short[] { 1, 32, 26, -43, 1, 24, 1, -50 },
			new short[] { 0, 224, 22, -82, 0, 232, 11, -67, 0, 240, 24, -55,
					0, 112, 16, -56, 0, 120, 6, -56 },
			new short[] { 1, 104, -43, -36, 1, 16, -43, -44, 0, 216, 31, -32,
					0, 248, 8, -52, 0, 249, 8, -26, 0, 256, -13, -37,
					0, 257, -12, -23 },
			new short[] { 0, 176, -45, -14, 0, 178, 0, -14 },
			new short[] { 0, 184, -45, -13, 0, 186, 0, -13 },
			new short[] { 0, 264, 11, -43, 0, 216, 40, -43 },
			new short[] { 0, 264, 11, -43, 0, 216, 40, -43 },
			new short[] { 0, 272, 12, -53 },
			new short[] { 0, 272, 10, -51 },
			new short[] { 0, 128, -5, -8, 0, 136, -5, 0 },
			new short[] { 0, 160, -10, -15 },
			new short[] { 0, 144, -6, -10, 0, 152, -7, 18 } };
	public static byte[][] frameCodes = new byte[][] {
			new byte[] { -1, -1, 15, 15, -1 },
			new byte[] { -1, 15, 15, -1 },
			new byte[] { -1, 16, 16, -1 },
			new byte[] { 1, 2, 3, 13, 13, -1, -1 },
			new byte[] { 0, 11, 12, 1, 1, 2, 2, 3, 13, 14, -1, 0, 11, 12, -1 },
			new byte[] { 0, 11, 12, 1, 1, 2, 2, -1, -1, -1, -1, 9, 9, 9,
					-1, -1, -1, -1, -1, 9, 9, 9, -1, -1, -1, -1, -1, 9, 9, 9,
					-1, -1, -1, 0, 11, 12, -1 },
			new byte[] { -1, 0, 11, 12, 1, 1, 2, 2, -1, -1, 4, 4, 5, 5, 6, 6,
					7, 7, 8, 8, -1, -1, -1, -1, 10, 10, -1, -1, -1, 4, 4, 5, 5,
					6, 6, 7, 7, 8, 8, -1, -1, -1, -1, 10, 10, -1, -1, -1,
					0, 11, 12, -1 }
	};
	public static byte[][] effectFrames = new byte[][] {
			new byte[] { 0x11, 0x12, 0x13 },
			new byte[] { 0x00, 0x04, 0x04, 0x04, 0x04 },
			new byte[] { 0x01, 0x05, 0x05, 0x05, 0x05 },
			new byte[] { 0x02, 0x06, 0x06, 0x06, 0x06 },
			new byte[] { 0x03, 0x09, 0x09, 0x09, 0x09 },
			new byte[] { 0x08, 0x07, 0x07, 0x07, 0x07 }
	};
	public static final short[] hitMarkRects = new short[] {
			0, 0, 27, 13, 29, 0, 25, 13, 55, 0, 25, 12, 81, 0, 27, 12,
			0, 13, 37, 16, 38, 13, 34, 16, 73, 13, 33, 16, 0, 29, 104, 39,
			0, 68, 63, 25, 64, 68, 37, 16, 83, 85, 15, 31 };
	public static final short[][] hitMarkParts = new short[][] {
			new short[] { 0, 0, -13, -13 },
			new short[] { 0, 8, -12, -13 },
			new short[] { 0, 16, -13, -12 },
			new short[] { 0, 24, -14, -12 },
			new short[] { 0, 32, -19, -16 },
			new short[] { 0, 40, -17, -16 },
			new short[] { 0, 48, -19, -16 },
			new short[] { 0, 56, -51, -39, 0, 80, 54, -40, 0, 80, 69, -36 },
			new short[] { 0, 64, -30, -25 },
			new short[] { 0, 72, -18, -16 } };
	public static short[] bulletRects = new short[] {
			0, 0, 12, 21, 12, 0, 17, 8, 29, 0, 10, 8, 12, 8, 17, 4,
			29, 8, 14, 4, 12, 12, 8, 4, 20, 12, 16, 8, 37, 12, 10, 9,
			43, 0, 13, 11, 56, 0, 10, 14, 66, 0, 12, 17, 78, 0, 12, 16,
			0, 21, 34, 19, 34, 21, 38, 19, 72, 17, 17, 15, 0, 40, 27, 9,
			0, 49, 48, 14, 28, 41, 19, 8, 48, 41, 18, 11, 49, 52, 23, 11,
			73, 34, 29, 28, 90, 0, 33, 26, 123, 0, 19, 31, 142, 0, 19, 31,
			102, 29, 21, 45, 126, 32, 28, 31, 162, 0, 5, 63, 167, 0, 28, 53,
			171, 53, 17, 16, 195, 0, 6, 21, 202, 0, 29, 15, 196, 23, 28, 12,
			195, 35, 44, 42, 231, 0, 45, 30, 240, 31, 43, 22, 240, 54, 32, 20,
			246, 76, 35, 17, 207, 78, 32, 15, 208, 94, 36, 19, 170, 77, 37, 19,
			166, 96, 41, 20, 209, 114, 29, 10, 208, 127, 36, 13, 208, 141, 43, 25,
			166, 120, 41, 20, 170, 141, 37, 24, 124, 140, 44, 25, 119, 96, 47, 23,
			113, 119, 44, 20, 85, 126, 27, 15, 86, 141, 31, 12, 88, 155, 35, 11,
			17, 131, 68, 32, 0, 144, 17, 16, 0, 107, 29, 37, 32, 109, 13, 22,
			46, 120, 8, 7, 55, 113, 7, 5, 62, 110, 12, 17, 110, 95, 9, 11,
			110, 75, 5, 19, 74, 107, 27, 19, 84, 91, 24, 16, 97, 75, 13, 16,
			84, 63, 12, 17, 79, 70, 4, 26, 71, 70, 8, 38, 62, 63, 7, 34,
			49, 63, 12, 30, 44, 63, 4, 33, 46, 98, 8, 20, 59, 100, 7, 8,
			31, 91, 13, 18, 16, 91, 15, 15, 0, 90, 15, 12, 0, 77, 45, 13,
			0, 63, 45, 14, 123, 64, 19, 31, 142, 63, 28, 32, 0, 161, 36, 24,
			36, 163, 31, 6, 42, 171, 31, 8, 79, 167, 77, 20, 159, 167, 46, 18,
			249, 94, 34, 15, 253, 111, 29, 15, 254, 127, 27, 16, 252, 143, 25, 14,
			211, 171, 44, 8 };
	public static short[][][] bulletParts = new short[][][] {
			new short[][] {
					new short[] { 0, 40, 5, -44, 0, 41, 5, -40 },
					new short[] { 0, 48, 2, -47, 0, 49, 2, -39 },
					new short[] { 0, 96, -4, -54, 0, 97, -4, -35, 0, 64, 9, -46,
							0, 65, 9, -35 },
					new short[] { 0, 9, 9, -34, 0, 24, 12, -35, 0, 104, -3, -55,
							0, 105, -3, -36, 0, 72, 9, -49, 0, 73, 9, -35,
							0, 16, 18, -47, 0, 32, 18, -39, 0, 17, 22, -35 },
					new short[] { 0, 80, 12, -50, 0, 81, 13, -30, 0, 176, 3, -78,
							0, 177, 2, -18, 0, 8, 14, -44, 0, 24, 14, -36,
							0, 16, 31, -43, 0, 32, 31, -36, 0, 33, 31, -32,
							0, 24, 14, -32, 0, 17, 30, -28, 0, 9, 16, -28 },
					new short[] { 0, 80, 12, -50, 0, 81, 12, -33, 0, 8, 117, -44,
							0, 24, 117, -36, 0, 16, 134, -43, 0, 32, 133, -35,
							0, 9, 117, -28, 0, 33, 133, -31, 0, 24, 116, -32,
							0, 17, 134, -29, 0, 8, 100, -44, 0, 8, 83, -44,
							0, 8, 66, -44, 0, 8, 49, -43, 0, 24, 100, -36,
							0, 8, 32, -44, 0, 8, 15, -44, 0, 24, 100, -32,
							0, 24, 83, -36, 0, 24, 83, -32, 0, 24, 66, -32,
							0, 24, 66, -36, 0, 24, 49, -32, 0, 24, 49, -36,
							0, 24, 32, -36, 0, 24, 32, -32, 0, 24, 15, -36,
							0, 24, 16, -32, 0, 9, 100, -28, 0, 9, 83, -28,
							0, 9, 66, -28, 0, 9, 49, -28, 0, 9, 32, -28,
							0, 9, 15, -28, 0, 0, 6, -69, 0, 1, 7, -19,
							0, 80, 30, -49, 0, 81, 30, -32, 0, 80, 49, -49,
							0, 81, 49, -32, 0, 80, 68, -49, 0, 81, 68, -32,
							0, 80, 87, -49, 0, 81, 87, -32, 0, 80, 105, -49,
							0, 81, 105, -32 },
					new short[] { 0, 8, 148, -43, 0, 24, 148, -35, 0, 16, 165, -42,
							0, 32, 164, -34, 0, 9, 148, -27, 0, 33, 164, -31,
							0, 24, 147, -31, 0, 17, 165, -28, 0, 8, 131, -43,
							0, 8, 114, -43, 0, 8, 97, -43, 0, 8, 80, -43,
							0, 24, 131, -35, 0, 8, 63, -43, 0, 8, 46, -43,
							0, 24, 131, -31, 0, 24, 114, -35, 0, 24, 114, -31,
							0, 24, 97, -31, 0, 24, 97, -35, 0, 24, 80, -31,
							0, 24, 80, -35, 0, 24, 63, -35, 0, 24, 63, -31,
							0, 24, 46, -35, 0, 24, 46, -31, 0, 9, 131, -27,
							0, 9, 114, -27, 0, 9, 97, -27, 0, 9, 80, -27,
							0, 9, 63, -27, 0, 9, 46, -27, 0, 80, 50, -48,
							0, 81, 50, -31, 0, 80, 68, -48, 0, 81, 68, -31,
							0, 80, 86, -48, 0, 81, 86, -31, 0, 80, 104, -48,
							0, 81, 104, -31, 0, 80, 121, -48, 0, 81, 121, -31 },
					new short[] { 0, 8, 168, -43, 0, 24, 168, -35, 0, 16, 185, -42,
							0, 32, 184, -34, 0, 9, 168, -27, 0, 33, 184, -31,
							0, 24, 167, -31, 0, 17, 185, -28, 0, 8, 151, -43,
							0, 8, 134, -43, 0, 8, 117, -43, 0, 24, 151, -35,
							0, 24, 151, -31, 0, 24, 134, -35, 0, 24, 134, -31,
							0, 24, 117, -31, 0, 24, 117, -35, 0, 9, 151, -27,
							0, 9, 134, -27, 0, 9, 117, -27, 0, 80, 132, -48,
							0, 81, 132, -31, 0, 80, 155, -48, 0, 81, 155, -31 },
					new short[] { 0, 8, 190, -43, 0, 24, 190, -35, 0, 16, 207, -42,
							0, 32, 206, -34, 0, 9, 190, -27, 0, 33, 206, -31,
							0, 24, 190, -31, 0, 17, 206, -27, 0, 80, 193, -48,
							0, 81, 193, -31 } },
			new short[][] {
					new short[] { 0, 520, 0, -67, 0, 522, -4, -67 },
					new short[] { 0, 552, -1, -118, 0, 554, -2, -118 },
					new short[] { 0, 208, 0, -182, 0, 210, -4, -182 },
					new short[] { 0, 546, -10, -41, 0, 544, 1, -41, 0, 192, -1, -45,
							0, 528, 1, -56, 0, 530, -7, -56, 0, 618, 8, -49,
							0, 616, -29, -50, 0, 178, 14, -35, 0, 176, -33, -35,
							0, 194, -20, -45, 0, 624, 0, -34, 0, 626, -28, -32 },
					new short[] { 0, 186, 8, -51, 0, 184, -26, -52, 0, 626, -38, -50,
							0, 624, 10, -49, 0, 178, 18, -36, 0, 176, -37, -36,
							0, 216, 0, -53, 0, 218, -28, -53, 0, 208, 0, -70,
							0, 210, -5, -70, 0, 360, -19, -30, 0, 328, -14, -37,
							0, 584, -51, -36, 0, 586, 36, -35 },
					new short[] { 0, 142, -19, -51, 0, 144, -1, -8, 0, 202, -25, -30,
							0, 178, 14, -53, 0, 176, -31, -52, 0, 256, -22, -45,
							0, 584, -54, -62, 0, 586, 32, -61, 0, 560, 32, -39,
							0, 562, -37, -35, 0, 568, -32, -9, 0, 570, 30, -8 },
					new short[] { 0, 182, -29, -23, 0, 592, 14, -36, 0, 368, -22, -19,
							0, 352, -20, -39, 0, 160, 5, -27, 0, 152, 3, 1,
							0, 560, 11, -44, 0, 568, -50, 8, 0, 570, -60, -83 },
					new short[] { 0, 272, -20, -32, 0, 288, -16, -10 } },
			new short[][] {
					new short[] { 0, 634, -1, -72 },
					new short[] { 0, 634, 14, -69 } },
			new short[][] {
					new short[] { 0, 655, 22, -114 },
					new short[] { 0, 649, 13, -39, 0, 663, 26, -103, 0, 128, -48, -14,
							0, 130, 0, -14 },
					new short[] { 0, 649, 13, -39, 0, 671, 25, -78, 0, 610, 0, -11,
							0, 608, -45, -11 },
					new short[] { 0, 649, 14, -41, 0, 600, -43, -10, 0, 602, -1, -10 } },
			new short[][] {
					new short[] { 0, 642, -12, -4 } } };

	public static byte[][] bulletFrames = new byte[][] {
			new byte[] { 0, 1, 1, 2, 2, 3, 4, 5, 6, 7, 8 },
			new byte[] { 0, 1, 2, -1, -1, -1, 3, 4, 5, 6, 7 },
			new byte[] { 0, -1, -1, 1, -1, -1 },
			new byte[] { -1, -1, -1, -1, 0, 0, 0, 1, 2, 3, 3 },
			new byte[1] };
	public static short[][] bulletHitBoxes = new short[][] {
			new short[] { 11, -50, 137, 31, 46, -49, 132, 33, 115, -48, 83, 33, 188, -49, 32, 36 },
			new short[] { -33, -56, 67, 56, -52, -71, 103, 71, -53, -65, 100, 65, -29, -44, 62, 45 },
			new short[] {},
			new short[] { 2, -95, 45, 94, 2, -86, 44, 86 },
			new short[] { -15, -51, 34, 53 } };
	public static byte[][] hitFrames = new byte[][] {
			new byte[] { 7, 8, 9, 10 },
			new byte[] { 6, 7, 8, 9 },
			new byte[] {},
			new byte[] { 7, 8 },
			new byte[1] };
	public static final short[] exitMarkerRects = new short[] {
			0, 0, 2, 24, 2, 0, 6, 24, 8, 0, 10, 24, 18, 0, 10, 24 };
	/**
	 * Second shorts such as 2, 5 and 13 carry non-zero low three bits, so those parts are drawn
	 * with a transform when read through the part format that drawPartList uses.
	 */
	public static final short[][] exitMarkerParts = new short[][] {
			new short[] { 0, 0, 8, 0, 0, 2, 10, 0 },
			new short[] { 0, 8, 4, 0, 0, 10, 10, 0 },
			new short[] { 0, 16, 0, 0, 0, 18, 10, 0 },
			new short[] { 0, 24, 0, 0, 0, 26, 10, 0 },
			new short[] { 0, 5, 0, 8, 0, 7, 0, 10 },
			new short[] { 0, 13, 0, 4, 0, 15, 0, 10 },
			new short[] { 0, 23, 0, 10, 0, 21, 0, 0 },
			new short[] { 0, 29, 0, 0, 0, 31, 0, 10 } };
	public static byte[] exitMarkerFrames = new byte[] {
			0, 1, 2, 3, 1, 4, 5, 6, 7, 5 };
	/**
	 * Groups of four bytes: x, y, width and height within menuImages[5]. drawStaticParts reads it.
	 */
	private static byte[] spriteSheetMap = new byte[] {
			0, 0, 14, 15, 14, 0, 11, 15, 25, 0, 11, 15, 41, 0, 12, 15,
			53, 0, 14, 15, 0, 2, 6, 9, 61, 2, 6, 9 };
	/**
	 * Each row is groups of four bytes in the part layout. Only the second byte (rect index times
	 * 8) and the x and y offsets are read; the first byte is ignored.
	 */
	private static byte[][] partRefs = new byte[][] {
			new byte[] { 0, 0, -26, -9, 0, 32, 11, -9, 0, 8, -12, -9, 0, 24, -1, -9 },
			new byte[] { 0, 0, -14, -7, 0, 32, 0, -7 },
			new byte[] { 0, 0, -38, -8, 0, 32, 21, -8, 0, 8, -24, -8, 0, 24, 9, -8,
					0, 16, -13, -8, 0, 16, -2, -8 },
			new byte[] { 0, 40, -6, -5, 0, 48, 0, -5 } };
	public static final short[] hintArrowRects = new short[] {
			0, 0, 24, 17, 24, 0, 24, 17, 48, 0, 18, 28, 0, 17, 24, 17,
			24, 17, 24, 17, 0, 34, 24, 15, 24, 34, 24, 15, 0, 49, 24, 15,
			24, 49, 24, 15 };
	public static final short[][] hintArrowParts = new short[][] {
			new short[] { 0, 56, -12, -15, 0, 16, -6, -45 },
			new short[] { 0, 0, -12, -14, 0, 16, -6, -37 },
			new short[] { 0, 48, -12, -15, 0, 16, -6, -45 },
			new short[] { 0, 32, -12, -14, 0, 16, -6, -37 },
			new short[] { 0, 40, -12, -15, 0, 16, -6, -45 },
			new short[] { 0, 8, -12, -14, 0, 16, -6, -37 },
			new short[] { 0, 64, -12, -15, 0, 16, -6, -45 },
			new short[] { 0, 24, -12, -14, 0, 16, -6, -37 } };
	/**
	 * Each value 0..7 repeats three times, so hintArrowFrames[i] equals i / 3 for i in 0..23.
	 */
	public static final byte[] hintArrowFrames = new byte[] {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3,
														4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7};
	/**
	 * Flat x, y, width, height quadruples read from act/ad.cl; drawActorSprite indexes it through
	 * actorParts.
	 */
	private static short[] actorCoords;
	/**
	 * One row per actor sprite type. Each row is groups of four shorts: an image index, rect index
	 * times 8 plus a transform, an x offset and a y offset.
	 */
	private static short[][] actorParts;
	public static short[][] actorFrames;
	/**
	 * For each enemy id, the index in enemyFrames where that enemy's rows begin. Only ids loaded
	 * for the current stage are rewritten, so other entries keep earlier values.
	 */
	public static short[] enemyOffsets = new short[20];
	/**
	 * For each enemy id, the index in enemyParts where that enemy's part rows begin.
	 */
	public static short[] enemyPartOffsets = new short[20];
	/**
	 * For each enemy id, the start of its rects in enemyCoords; it is the base a caller passes to
	 * drawEnemySprite as s.
	 */
	public static short[] enemyCoordOffsets = new short[20];
	public static short[][] enemyFrames;
	private static short[][] enemyParts;
	private static short[] enemyCoords;
	public static short[] trapOffsets = new short[49];
	/**
	 * One entry longer than the other trap tables because buildFlatArrays also writes the end
	 * offset at index id + 1.
	 */
	public static short[] trapPartOffsets = new short[50];
	public static short[] trapCoordOffsets = new short[49];
	public static short[][] trapFrameData;
	private static short[][] trapParts;
	private static short[] trapCoords;
	/**
	 * Per-id staging rows read from the .cl files. buildFlatArrays copies them into the flat
	 * arrays and then sets each slot to null, so they hold data only between loading and merging.
	 */
	private static short[][] enemyCoordRows = new short[20][];
	private static short[][][] enemyPartRows = new short[20][][];
	private static short[][][] enemyFrameRows = new short[20][][];
	private static short[][] trapCoordRows = new short[49][];
	private static short[][][] trapPartRows = new short[49][][];
	private static short[][][] trapFrameRows = new short[49][][];
	/**
	 * Rows read from /si<stage>. In this class, row 4 supplies the stage images (slots 2 and 3),
	 * tile count (slot 7) and tile sheet (slot 8); row 6 lists enemy ids, row 7 trap image ids and
	 * row 8 trap data ids.
	 */
	public static short[][] sceneInfo;
	public static short[] mapHeader;
	/**
	 * Rows read from /map/md<stage>; clearLevelData sets every row to null but keeps the outer
	 * array.
	 */
	public static short[][] mapBlocks;

	/**
	 * Each call starts a new thread that reads the static loadMode, and callers poll loadDone to
	 * learn when it has finished. loadDone is 0 from this call on.
	 */
	public final void startLoading(byte task) {
		try {
			loadMode = task;
			loadDone = 0;
			(new Thread(this)).start();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("tools.startLoading: ")
					.append(e).toString());
		}
		return;
	}

	/**
	 * Dispatches on loadMode. Modes 1 and 3 replace the level and music with back1 and the current
	 * stage's scene. Mode 2 drops level and actor data and loads the menu. Mode 4 reads the save
	 * record, then, like mode 0, leaves the switch and runs the full game load below. Any other
	 * mode only sets loadDone.
	 */
	public final void run() {
		// Records which stage of the full load was reached; the catch prints it so a failure can
		// be traced to music, scene, actor data or images.
		int step = 0;
		try {
			// Cleared here as well, so a direct call to run also starts from 0.
			loadDone = 0;
			switch (loadMode) {
			case 0:
				break;
			case 1:
			case 3:
				// Old level images and tables are dropped before the new scene is read, so both
				// sets are never held at the same time.
				clearLevelData();
				// closeMusic sets only its parameter to null; musicPlayer keeps pointing at the
				// closed player until loadMusic assigns a new one.
				closeMusic(musicPlayer);
				loadMusic("back1");
				loadSceneData();
				System.gc();
				Thread.yield();
				// Set only after every field has been assigned, so a poller that sees 1 can read
				// all the loaded data.
				loadDone = 1;
				return;
			case 2:
				clearLevelData();
				// Leaving for the menu also drops the actor sheet, effect sheets, head images and
				// actor part data. clearActorData expects actorParts and actorFrames to have been
				// loaded.
				clearActorData();
				closeMusic(musicPlayer);
				loadMusic("back0");
				// loadMenuImages(2) closes the player created just above and loads back0 again as
				// part of its own setup.
				loadMenuImages(2);
				System.gc();
				Thread.yield();
				loadDone = 1;
				return;

			case 4:
				try {
					// Creates the store if it is absent. Authmode 1 with writable false lets other
					// suites read the store but not write it.
					SaveManager.store = RecordStore.openRecordStore("King",
							true, 1, false);
					// RMS record ids start at 1, so the first record is read only when at least
					// one exists.
					if (SaveManager.store.getNumRecords() > 0) {
						byte[] data = SaveManager.store.getRecord(1);
						if (data != null) {
							ByteArrayInputStream bais = new ByteArrayInputStream(
									data);
							DataInputStream dis = new DataInputStream(bais);
							// Fields are read in this order: a byte stage, an int hp, an int heat
							// and a long timestamp, 17 bytes in all. A record laid out differently
							// shifts every later field or throws EOFException.
							GameCanvas.stage = dis.readByte();
							GameCanvas.player.hp = dis.readInt();
							GameCanvas.player.heat = dis.readInt();
							GameCanvas.player.timestamp = dis.readLong();
							dis.close();
							bais.close();
							SaveManager.store.closeRecordStore();
						}
					}
				} catch (Exception e) {
					// Any failure, such as a short record or a store that cannot open, is only
					// printed. Both paths break out of the switch, so the full game load below
					// still runs.
					System.out
							.println(new StringBuffer().append("Open the Store ").append(e).toString());
					break;
				}
				break;
			default:
				System.gc();
				Thread.yield();
				loadDone = 1;
				return;
			}

			// Closes the menu music and clears all seven menu slots before the game images are
			// read.
			clearMenuImages();
			// Runs exactly once; each step value below tells the catch how far the load got.
			do {
				step = 1;
				loadMusic("back1");
				step = 2;
				loadSceneData();
				step = 3;
				// Must precede drawActorSprite use: it fills actorCoords, actorParts and
				// actorFrames, and actAiImage is read next.
				loadActorData();
				step = 4;
				loadSpriteImages(1);
				for (int i = 0; i < 2; i++) {
					// readImageData catches its own errors and returns null, so a missing sheet
					// leaves that slot null without stopping the load.
					effectImages[i] = readImageData(new StringBuffer().append("e")
							.append(i).toString());
				}
				for (int i = 4; i < 6; i++) {
					// Slots 4 and 5 take head0 and head1, through i - 4.
					headImages[i] = loadImageSafe(new StringBuffer().append("head")
							.append(i-4).toString());
				}

				menuImages[1] = loadImageSafe("menu1");
				menuImages[3] = loadImageSafe("menu3");
				// Menu slot 4 comes from "menu8" and slot 6 from "menu9", the same mapping
				// loadMenuImages uses.
				menuImages[4] = loadImageSafe("menu8");
				menuImages[5] = loadImageSafe("other5");
				menuImages[6] = loadImageSafe("menu9");
				for (int k = 0; k < 2; k++) {
					// Only slots 0 and 1 come from other0 and other1 here; slots 2 and 3 are
					// filled by loadSceneData on stages 12 and 13.
					headImages[k] = loadImageSafe(new StringBuffer().append("other")
							.append(k).toString());
				}
				headImages[6] = loadImageSafe("other4");

				foodImage = loadImageSafe("food");

				System.gc();
				Thread.yield();
				loadDone = 1;
			} while (false);
			return;
		} catch (Exception e) {
			// On failure loadDone stays 0, so a caller polling it keeps waiting.
			System.out.println(new StringBuffer().append("tools.run: ").append(step).append(e).toString());
		}
		return;
	}

	/**
	 * Reads the scene table, then loads the map, reads trap data for every id in sceneInfo[8],
	 * merges trap rows, cuts map tiles, reads enemy data and images, merges enemy rows and reads
	 * trap images. buildFlatArrays(0) must run after loadSpriteImages(2), because that step is
	 * what reads the enemy rows being merged.
	 */
	private void loadSceneData() {
		byte stage = GameCanvas.stage;
		try {

			// The first byte is the number of rows; each row follows as a short length and that
			// many shorts.
			int version = 0;
			// The resource path is absolute, so the class used for the lookup does not change
			// which file is found.
			InputStream is = GameCanvas.openResource("".getClass(), new StringBuffer().append("/si").append(stage).toString());
			DataInputStream dis = new DataInputStream(is);
			version = dis.readByte();
			sceneInfo = new short[version][];
			for (int i = 0; i < version; i++) {
				sceneInfo[i] = new short[dis.readShort()];
				for (int j = 0; j < sceneInfo[i].length; j++) {
					sceneInfo[i][j] = dis.readShort();
				}
			}
			dis.close();
			System.gc();
		} catch (Exception e) {
			// A read failure is only printed. The code below still indexes sceneInfo, so an
			// exception from it propagates to run's catch.
			System.out.println(new StringBuffer().append("sceneInfoRead: ").append(e).toString());
		}
		loadMapData(GameCanvas.stage);
		for (int i = 0; i < sceneInfo[8].length; i++) {
			int trapId = sceneInfo[8][i];
			// Each trap id is narrowed to a byte and used as an index into the 49-slot trap
			// staging arrays.
			loadTrapData((byte) trapId);
		}
		buildFlatArrays(1);
		loadSpriteImages(0);
		loadSpriteImages(2);
		buildFlatArrays(0);
		loadSpriteImages(3);
		switch (GameCanvas.stage) {
		case 0:
			backdropImage = loadImageSafe("h");
			break;

		// Stages 12 and 13 alone load head slots 2 and 3; clearLevelData sets them to null again.
		case 12:
		case 13:
			for (int k = 2; k < 4; k++) {
				headImages[k] = loadImageSafe(new StringBuffer().append("other")
						.append(k).toString());
			}
			break;

		default:
			break;
		}
		// -1 marks an unused slot. Both slots are checked in turn, so when both are set the image
		// named by sceneInfo[4][3] replaces the one from sceneInfo[4][2].
		if (sceneInfo[4][2] != -1) {
			stageImage = loadImageSafe(new StringBuffer().append("s")
					.append(sceneInfo[4][2]).toString());
		}
		if (sceneInfo[4][3] != -1) {
			stageImage = loadImageSafe(new StringBuffer().append("s")
					.append(sceneInfo[4][3]).toString());
		}
		menuImages[2] = loadImageSafe("menu2");
		return;
	}

	/**
	 * Loads the image set for one screen type from 0 to 4. Case 0 also builds the blank image and
	 * its pixel buffers on the first call only, and case 2 performs a full menu reload including
	 * music.
	 */
	public final void loadMenuImages(int screenType) {
		switch (screenType) {
		case 0:
			menuImages[0] = loadImageSafe("logo0");
			// Once blankImage exists, later calls load only logo0 and return, leaving the pixel
			// buffers as they are.
			if (blankImage == null) {
				blankImage = Image.createImage(16, 16);
				blankGraphics = blankImage.getGraphics();
				blankGraphics.setColor(0x00);
				blankGraphics.fillRect(0, 0, 16, 16);
			} else {
				return;
			}
			rgbPixels = null;
			alphaPixels = null;
			rgbPixels = new int[blankImage.getWidth() * blankImage.getHeight()];
			alphaPixels = new int[rgbPixels.length];
			blankImage.getRGB(rgbPixels, 0, blankImage.getWidth(), 0, 0,
					blankImage.getWidth(), blankImage.getHeight());
			// The pixels are copied and then each one is masked with 0, so every entry ends up 0
			// whatever the image held.
			System.arraycopy(rgbPixels, 0, alphaPixels, 0, alphaPixels.length);
			for (int t = 0; t < alphaPixels.length; t++) {
				alphaPixels[t] &= 0;
			}
			break;
		case 1:
			menuImages[0] = null;
			menuImages[1] = null;
			menuImages[0] = loadImageSafe("menu6");
			menuImages[1] = loadImageSafe("menu7");
			menuImages[4] = loadImageSafe("menu8");
			break;
		case 2:
			// Closes the current player and clears every slot before the menu set and back0 are
			// loaded.
			clearMenuImages();
			loadMusic("back0");
			for (int i = 0; i < menuImages.length; i++) {
				// Loads menu0, menu1, menu2, menu3 and menu5. Slot 4 stays null after the clear,
				// and slot 6 is filled from menu9 just below.
				if (i != 4 && i != 6) {
					menuImages[i] = loadImageSafe(new StringBuffer().append("menu")
							.append(i).toString());
				}
			}
			menuImages[6] = loadImageSafe("menu9");
			break;
		case 3:
			// Setting slots to null before reloading lets the old images be collected before the
			// new ones are decoded.
			menuImages[0] = null;
			menuImages[2] = null;
			menuImages[0] = loadImageSafe("pass0");
			menuImages[2] = loadImageSafe("pass1");
			break;
		case 4:
			menuImages[0] = null;
			menuImages[0] = loadImageSafe("menu4");
			break;
		}
	}

	private final void clearMenuImages() {
		// Closing the music is part of clearing, so every caller of this method also stops the
		// current track.
		closeMusic(musicPlayer);
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = null;
		}
		System.gc();
		return;
	}

	/**
	 * Loads one image group chosen by imageType. 0 cuts map tiles, 1 reads the actor sheet, 2
	 * reads enemy data and images, and 3 reads trap images. All of them depend on sceneInfo being
	 * loaded first.
	 */
	private static void loadSpriteImages(int imageType) {
		Image bigImage = null;
		int tileIndex = 0;
		try {
			switch (imageType) {
			case 0:        // Map tiles
				bigImage = readImageData(new StringBuffer().append("map/m")
						.append(sceneInfo[4][8]).toString());
				mapTiles = new Image[sceneInfo[4][7]];
				// Shifting by 4 divides by 16. A sheet 64 pixels wide gives 4 tiles per row, so
				// tile n comes from column n % 4 and row n / 4.
				for (int k = 0; k < bigImage.getHeight() >> 4; k++) {
					for (int j = 0; j < bigImage.getWidth() >> 4; j++) {
						// Each tile is an immutable copy of the 16 by 16 region, so the large
						// sheet can be collected after this method returns.
						mapTiles[tileIndex] = Image.createImage(bigImage,
								j << 4, k << 4, 16, 16, 0);
						tileIndex++;
						if (tileIndex >= sceneInfo[4][7]) {
							break;
						}
					}
				}
				break;
			case 1:        // Ai image
				actAiImage = readImageData("act/ai");
				break;
			case 2:        // Enemy images
				enemyImages = new Image[sceneInfo[6].length];
				for (int i = 0; i < sceneInfo[6].length; ++i) {
					short enemy = sceneInfo[6][i];
					// Enemy data is stored by enemy id, while the image is stored by position in
					// sceneInfo[6]; drawEnemySprite's type/s and image arguments therefore use
					// different indexes.
					loadEnemyData((byte) (enemy));
					enemyImages[i] = readImageData(new StringBuffer().append("act/ei").append(enemy).toString());
				}
				break;
			case 3:    // trap
				// Trap images follow the list in sceneInfo[7], which is separate from the trap
				// data ids in sceneInfo[8].
				trapImages = new Image[sceneInfo[7].length];
				for (int i = 0; i < sceneInfo[7].length; i++) {
					short trap = sceneInfo[7][i];
					trapImages[i] = loadImageSafe(new StringBuffer().append("trap/").append(trap).toString());
				}
				break;
			}
			System.gc();
		} catch (Exception e) {
			// tileIndex shows how many tiles were cut before a failure in case 0.
			System.out.println(new StringBuffer().append("imageSplit: ").append(imageType).append(" ").append(tileIndex).append(e).toString());
		}
	}

	/**
	 * Rewrites the alpha byte of each pixel in place to level and keeps the RGB bits, then draws
	 * the array as a 16 by 16 block with alpha. The array must hold at least 256 entries. The
	 * shift keeps only the low 8 bits of level: 128 turns 0x00000000 into 0x80000000, and 300
	 * gives alpha 44.
	 */
	public static final void drawTinted(Graphics g, int[] pixels, int level,
			int x, int y, int w, int h) {
		for (int t = 0; t < pixels.length; t++) {

			pixels[t] = (level << 24) | (pixels[t] & 0x00FFFFFF);
		}
		g.drawRGB(pixels, 0, 16, x, y, 16, 16, true);
	}

	/**
	 * Drops the current level's images and sets the level's rows to null, keeping the outer arrays
	 * for reuse.
	 */
	private static void clearLevelData() {
		int step = 0;
		try {
			backdropImage = null;
			menuImages[2] = null;
			enemyImages = null;
			stageImage = null;
			mapTiles = null;
			trapImages = null;
			for (int k = 2; k < 4; k++) {
				headImages[k] = null;
			}
			if (sceneInfo != null) {
				for (int x = 0; x < sceneInfo.length; x++) {
					sceneInfo[x] = null;
				}
			}

			if (enemyCoordRows != null) {
				for (int k = 0; k < enemyCoordRows.length; k++) {
					enemyCoordRows[k] = null;
					enemyPartRows[k] = null;
					enemyFrameRows[k] = null;
				}
			}

			mapHeader = null;
			int k = 0;
			// mapBlocks and the merged enemy and trap arrays below are not checked for null. If no
			// level was loaded, the first of them throws, and the remaining clearing is skipped
			// after the message is printed.
			for (k = 0; k < mapBlocks.length; k++) {
				mapBlocks[k] = null;
			}

			if (trapCoordRows != null) {
				for (int y = 0; y < trapCoordRows.length; y++) {
					trapCoordRows[y] = null;
					trapPartRows[y] = null;
					trapFrameRows[y] = null;
				}
			}
			for (int y = 0; y < enemyFrames.length; y++) {
				enemyFrames[y] = null;
			}
			for (int y = 0; y < enemyParts.length; y++) {
				enemyParts[y] = null;
			}
			enemyCoords = null;
			for (int y = 0; y < trapFrameData.length; y++) {
				trapFrameData[y] = null;
			}
			for (int y = 0; y < trapParts.length; y++) {
				trapParts[y] = null;
			}
			trapCoords = null;
			System.gc();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("changedateclear: ").append(step).append(e).toString());
		}
	}

	/**
	 * Has no try block; actorParts and actorFrames must already be loaded, or the
	 * NullPointerException reaches the caller.
	 */
	private static void clearActorData() {
		actAiImage = null;
		for (int i = 0; i < effectImages.length; i++) {
			effectImages[i] = null;
		}
		menuImages[0] = null;
		menuImages[2] = null;
		menuImages[3] = null;
		foodImage = null;
		for (int i = 0; i < headImages.length; i++) {
			headImages[i] = null;
		}
		actorCoords = null;
		for (int i = 0; i < actorParts.length; i++) {
			actorParts[i] = null;
		}
		for (int i = 0; i < actorFrames.length; i++) {
			actorFrames[i] = null;
		}
		System.gc();
	}

	/**
	 * Opens /<filename>.mid and builds a MIDI player. back0 plays once, and every other track
	 * loops without end (-1). Realizing and prefetching here lets a later start in playMusic begin
	 * without that setup. On failure musicPlayer keeps its previous reference.
	 */
	public final void loadMusic(String filename) {
		try {
			midiStream = GameCanvas.openResource(getClass(),
					new StringBuffer().append("/").append(filename).append(".mid").toString());
			musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
			if (filename.equals("back0")) {
				musicPlayer.setLoopCount(1);
			} else {
				musicPlayer.setLoopCount(-1);
			}
			musicPlayer.realize();
			musicPlayer.prefetch();
			// The volume comes from GameCanvas.soundVolume, scaled by setMusicVolume.
			setMusicVolume(GameCanvas.soundVolume, musicPlayer);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("menuMusicLoad: ").append(e).toString());
		}
	}

	public static void playMusic(Player which) {
		try {
			// A player that is already playing is left alone.
			if (which == null || which.getState() == Player.STARTED) {
				return;
			}
			which.start();
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("musicPlay: ").append(e).toString());
		}
		return;
	}

	public static void stopMusic(Player player) {
		try {
			// Only a player in STARTED state is stopped; null or idle players are left alone.
			if (player == null || player.getState() != Player.STARTED) {
				return;
			}
			player.stop();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("musicStop: ").append(e).toString());
		}
		return;
	}

	public static void closeMusic(Player player) {
		try {
			if (player == null) {
				return;
			}
			player.close();
			// This assignment affects only the parameter; a field passed in, such as musicPlayer,
			// still refers to the closed player.
			player = null;
			System.gc();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(player).append("musicClose: ").append(e).toString());
		}
		return;
	}

	/**
	 * Scales level by 10 into VolumeControl's 0 to 100 range, so level 7 becomes 70; VolumeControl
	 * clamps values outside that range. Does nothing for a null player or one without a
	 * VolumeControl.
	 */
	public static final void setMusicVolume(byte level, Player player) {
		try {
			if (player == null
					|| (volumeControl = (VolumeControl) ((Controllable) player)
							.getControl("VolumeControl")) == null) {
				return;
			}
			volumeControl.setLevel(level * 10);
			return;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("music can't do").append(e).toString());
		}
		return;
	}

	/**
	 * Reads a plain /<name>.png resource, unlike readImageData, which expects the headered format.
	 * Returns null after printing the stack trace on failure.
	 */
	public static final Image loadImage(String imageName) {
		Image myImage = null;
		try {
			myImage = Image.createImage(
					new StringBuffer().append("/").append(imageName).append(".png").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myImage;
	}

	/**
	 * readImageData already returns null on failure, so this adds only a second catch that logs
	 * the name.
	 */
	private static Image loadImageSafe(String name) {
		Image image = null;
		try {
			image = readImageData(name);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("createImage ").append(e).append("   name:").append(name).toString());
		}
		return image;
	}

	/**
	 * Draws a sub-rectangle by clipping to the destination and offsetting the whole image. Source
	 * (16,8) at destination (100,50) places the image at (84,42). It replaces the caller's clip
	 * and does not restore it.
	 */
	public static final void drawClippedImage(Graphics g, int destX, int destY,
			int srcX, int srcY, int srcW, int srcH, Image image) {
		g.setClip(destX, destY, srcW, srcH);
		g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Maps transform through transformTable for the given facing; facing must be 0 or 1, and
	 * transform 0 to 7. Type 0 is drawn with a clipped drawImage, and every other type goes
	 * through drawRegion.
	 */
	public static final void drawTransformedRegion(Graphics g, int destX,
			int destY, int srcX, int srcY, int srcW, int srcH, int transform,
			int facing, Image image) {
		byte type = transformTable[(facing << 3) + transform];
		// For these four drawRegion transforms the region is turned a quarter turn, so the drawn
		// area is srcH wide and srcW tall, and the clip swaps accordingly.
		if ((type == 5) || (type == 6) || (type == 7) || (type == 4)) {
			if (facing == 1) {
				// Callers mirror x as destX - offset - srcW, so adding srcW - srcH keeps the same
				// right edge for the rotated width. With srcW 10 and srcH 20, destX moves left by
				// 10.
				destX = destX + srcW - srcH;
			}
			g.setClip(destX, destY, srcH, srcW);
		} else {
			g.setClip(destX, destY, srcW, srcH);
		}
		if (type == 0) {
			g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP
					| Graphics.LEFT);
			return;
		}
		g.drawRegion(image, srcX, srcY, srcW, srcH, type, destX, destY,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws partRefs[idx] from menuImages[5] with no transform. A second byte of 32 gives 32 >> 3
	 * = 4, then 4 << 2 = 16, which selects the rect (53,0,14,15) in spriteSheetMap.
	 */
	public static final void drawStaticParts(Graphics g, int destX, int destY,
			int idx) {
		for (int i = 0; i < partRefs[idx].length >> 2; i++) {
			int entry = (partRefs[idx][(i << 2) + 1] >> 3) << 2;
			byte srcX = spriteSheetMap[entry];
			byte srcY = spriteSheetMap[entry + 1];
			byte srcW = spriteSheetMap[entry + 2];
			byte srcH = spriteSheetMap[entry + 3];
			drawClippedImage(g, destX + partRefs[idx][(i << 2) + 2], destY
					+ partRefs[idx][(i << 2) + 3], srcX, srcY, srcW, srcH,
					menuImages[5]);
		}
	}

	/**
	 * Draws every part of actorParts[type] from actAiImage. The low three bits of each part's
	 * second short are the transform, and the rest times 4 indexes actorCoords. Facing 1 mirrors
	 * x: with destX 100, offset -17 and width 20, facing 0 draws at 83 and facing 1 at 97.
	 */
	public static final void drawActorSprite(Graphics g, int facing,
			int destX, int destY, int type) {
		int i;
		for (i = 0; i < actorParts[type].length >> 2; i++) {
			int s = (actorParts[type][(i << 2) + 1] >> 3) << 2;
			int transform = actorParts[type][(i << 2) + 1] & 7;
			short x = actorCoords[s];
			short y = actorCoords[s + 1];
			short w = actorCoords[s + 2];
			short h = actorCoords[s + 3];
			drawTransformedRegion(g, 
					(facing == 1 ? (destX - actorParts[type][(i << 2) + 2] - w)
							: (destX + actorParts[type][(i << 2) + 2])), destY
							+ actorParts[type][(i << 2) + 3], x, y, w, h,
							transform, facing, actAiImage);
		}
		return;
	}

	/**
	 * type indexes the merged enemyParts, so it must already include that enemy's enemyPartOffsets
	 * entry. s is added to each rect index, so it must be the enemy's start in enemyCoords.
	 */
	public static final void drawEnemySprite(Graphics g, int facing, int destX,
			int destY, int type, int s, int image) {
		int i;
		for (i = 0; i < enemyParts[type].length >> 2; i++) {
			int q = (enemyParts[type][(i << 2) + 1] >> 3) << 2;
			q += s;
			int transform = enemyParts[type][(i << 2) + 1] & 7;
			short x = enemyCoords[q];
			short y = enemyCoords[q + 1];
			short w = enemyCoords[q + 2];
			short h = enemyCoords[q + 3];
			drawTransformedRegion(g, 
					(facing == 1 ? (destX - enemyParts[type][(i << 2) + 2] - w)
							: (destX + enemyParts[type][(i << 2) + 2])), destY
							+ enemyParts[type][(i << 2) + 3], x, y, w, h,
							transform, facing, enemyImages[image]);
		}
		return;
	}

	/**
	 * Same layout as drawEnemySprite, over the merged trap arrays. type must include the trap's
	 * trapPartOffsets entry, and s its trapCoordOffsets entry.
	 */
	public static final void drawTrapSprite(Graphics g, int facing, int destX,
			int destY, int type, int s, int image) {
		int i;
		for (i = 0; i < trapParts[type].length >> 2; i++) {
			int q = (trapParts[type][(i << 2) + 1] >> 3) << 2;
			q += s;
			int transform = trapParts[type][(i << 2) + 1] & 7;
			short x = trapCoords[q];
			short y = trapCoords[q + 1];
			short w = trapCoords[q + 2];
			short h = trapCoords[q + 3];
			drawTransformedRegion(g, 
					(facing == 1 ? (destX - trapParts[type][(i << 2) + 2] - w)
							: (destX + trapParts[type][(i << 2) + 2])), destY
							+ trapParts[type][(i << 2) + 3], x, y, w, h,
							transform, facing, trapImages[image]);
		}
		return;
	}

	/**
	 * Walks bones as four-short parts against the rect table data and draws each part from the
	 * image that which selects. A part {0, 168, -48, -14} gives 168 >> 3 = 21, so rect index 84
	 * and transform 0, drawn 48 pixels left and 14 up. In mode 0 the first short picks
	 * effectImages 0 or 1.
	 */
	public static final void drawPartList(Graphics g, int facing, int destX,
			int destY, short[] data, short[] bones, int which) {
		int i;
		Image rectImage = null;
		for (i = 0; i < bones.length >> 2; i++) {
			int s = (bones[(i << 2) + 1] >> 3) << 2;
			int transform = bones[(i << 2) + 1] & 7;
			short x = data[s];
			short y = data[s + 1];
			short w = data[s + 2];
			short h = data[s + 3];
			int destX0 = (facing == 1 ? (destX - bones[(i << 2) + 2] - w)
					: destX + bones[(i << 2) + 2]);
			int destY0 = destY + bones[(i << 2) + 3];
			switch (which) {
			case 0:
				short index = bones[(i << 2) + 0];
				rectImage = effectImages[index];
				break;
			case 1:
				rectImage = menuImages[0];
				break;
			case 2:
				rectImage = foodImage;
				break;
			case 3:
				rectImage = headImages[6];
				break;
			case 4:
				rectImage = headImages[0];
				break;
			case 5:
				rectImage = backdropImage;
				break;
			// An unknown which keeps the image from the previous part, or null on the first part.
			default:
				break;
			}
			drawTransformedRegion(g, destX0, destY0, x, y, w, h, transform,
					facing, rectImage);
		}
		return;
	}

	/**
	 * Tests against a fixed 240 by 320 area; a rect that only touches an edge, such as x + w == 0,
	 * counts as off screen.
	 */
	public static final boolean isOnScreen(int x, int y, int w, int h) {
		if (x + w <= 0 || x >= 240 || y + h <= 0
				|| y >= 320) {
			return false;
		}
		return true;
	}

	public static final int nextRandom() {
		// Returns the full int range, negatives included.
		return random.nextInt();
	}

	// Integer square root of deltaX^2 + deltaY^2.
	public static final int distance(int deltaX, int deltaY) {
		// Each square overflows int once a delta's magnitude exceeds 46340.
		int remainder = deltaX * deltaX + deltaY * deltaY;
		int bit;

		int trial;
		int root = 0;
		// Starting at 1 << 20 gives the exact floor root for sums below 4194304 (2^22), that is,
		// roots up to 2047. For (3,4) the sum 25 yields 5.
		for (bit = 1 << 20; bit != 0; bit >>= 2) {
			trial = root + bit;
			root >>= 1;
			if (trial <= remainder) {
				remainder -= trial;
				root += bit;
			}
		}
		return root;
	}

	public static final void drawNumber(Graphics g, long number, int destX,
			int destY, int imageType, int anchor) {
		// The number must not be negative: a '-' reaches Integer.parseInt and throws
		// NumberFormatException.
		String digits = String.valueOf(number);
		byte[] digitBuffer = new byte[digits.length()];
		for (int i = 0; i < digitBuffer.length; i++) {
			digitBuffer[i] = (byte) Integer.parseInt(digits.substring(i, i + 1));
		}
		int digitWidth = numberLayout[3];
		int digitHeight = numberLayout[4];
		int digitOffsetY = numberLayout[5];
		// Digits overlap by one pixel. Drawing 305 places the digits at destX, destX + 7 and destX
		// + 14, with source x 24, 0 and 40 in headImages[0].
		int digitStride = digitWidth - 1;
		for (int j = 0; j < digitBuffer.length; j++) {
			int dest = destX + j * digitStride;
			int srcX = digitBuffer[j] * digitWidth;
			drawClippedImage(g, dest, destY, srcX, digitOffsetY, digitWidth,
					digitHeight, headImages[0]);
		}
	}

	public static final void drawOutlinedText(Graphics g,
			String title, int x, int y, int shadowColor, int textColor,
			int colorMode) {
		// After these writes the offsets are {0,0,-1,1,-1,1,0,0}. The pairs (offsets[i],
		// offsets[i+4]) give (0,-1), (0,1), (-1,0) and (1,0), the four neighbours drawn in
		// shadowColor.
		byte[] offsets = new byte[8];
		offsets[2] = (byte) -1;
		offsets[3] = (byte) 1;
		offsets[4] = (byte) -1;
		offsets[5] = (byte) 1;
		g.setColor(shadowColor);
		for (int i = 0; i < 4; i++) {
			g.drawString(title, 120 + offsets[i], y + offsets[i + 4],
					Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(textColor);
		// The main text is drawn last, so it sits on top of the four shadow copies.
		g.drawString(title, 120, y, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * Splits on '|'. "a|b|" gives {"a","b"}, because a trailing empty token is dropped. "a||b"
	 * keeps an empty middle token, "|a" gives {"","a"}, and an empty source gives an empty array.
	 */
	public static final String[] splitPipe(String source) {
		Vector tokens = new Vector();
		int start = 0;
		for (int i = 0; i < source.length(); i++) {
			if (source.charAt(i) == '|') {
				tokens.addElement(source.substring(start, i));
				start = i + 1;
			}
		}
		if (start < source.length()) {
			tokens.addElement(source.substring(start));
		}
		String[] res = new String[tokens.size()];
		tokens.copyInto(res);
		return res;
	}

	/**
	 * Rects are {x, y, width, height}. They overlap when the span from the leftmost x to the far
	 * end of the other rect is shorter than the two widths combined, and likewise for heights.
	 * {0,0,10,10} and {5,5,10,10} give a span of 15 < 20, so true; moving the second rect to x 10
	 * gives 20, so false because touching edges do not count.
	 */
	public static final boolean rectsCollide(int[] rectA, int[] rectB) {
		try {
			int startX;
			int endX;
			if (rectA[0] < rectB[0]) {
				startX = rectA[0];
				endX = rectB[0] + rectB[2];
			} else {
				startX = rectB[0];
				endX = rectA[0] + rectA[2];
			}
			int startY;
			int endY;
			if (rectA[1] < rectB[1]) {
				startY = rectA[1];
				endY = rectB[1] + rectB[3];
			} else {
				startY = rectB[1];
				endY = rectA[1] + rectA[3];
			}
			int spanX = endX - startX;
			int spanY = endY - startY;
			if (spanX >= rectA[2] + rectB[2]
					|| spanY >= rectA[3] + rectB[3]) {
				return false;
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("CollideCheckRect").append(e).toString());
			// A malformed input, such as a null or short array, reports a collision rather than
			// none.
			return true;
		}
		return true;
	}

	private static void loadActorData() {
		DataInputStream dis = null;
		int i = 0, j = 0;
		try {
			// The file holds an int count and that many shorts of rects, then an int row count
			// with each part row stored as a short length plus shorts, then the frame rows in the
			// same form. A missing resource throws on the first read and is only printed.
			dis = new DataInputStream("".getClass().getResourceAsStream("/act/ad.cl"));
			actorCoords = new short[dis.readInt()];
			for (i = 0; i < actorCoords.length; i++) {
				actorCoords[i] = dis.readShort();
			}

			actorParts = new short[dis.readInt()][];
			for (i = 0; i < actorParts.length; i++) {
				actorParts[i] = new short[dis.readShort()];
				for (j = 0; j < actorParts[i].length; j++) {
					actorParts[i][j] = dis.readShort();
				}
			}

			actorFrames = new short[dis.readInt()][];
			for (i = 0; i < actorFrames.length; i++) {
				actorFrames[i] = new short[dis.readShort()];
				for (j = 0; j < actorFrames[i].length; j++) {
					actorFrames[i][j] = dis.readShort();
				}
			}
			dis.close();
			System.gc();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("actorDataRead: ").append(e).toString());
		}
		return;
	}

	/**
	 * Merges the per-id staging rows into flat arrays: mode 0 for enemies, mode 1 for traps. The
	 * first pass over each kind sums the lengths of non-null rows and records each id's start
	 * offset. The second pass, in the same ascending id order, copies the rows in sequence, so the
	 * offsets stay valid. If enemies 3 and 7 have 4 and 6 frame rows, enemyOffsets[3] is 0,
	 * enemyOffsets[7] is 4 and enemyFrames has 10 rows.
	 */
	private static void buildFlatArrays(int mode) {
		int step = 0, num1 = 0, num2 = 0;
		int j, k;
		short offset1;
		short capacity2, offset2;
		try {
			switch (mode) {
			case 0:
				// Enemy section
				// Enemy frames
				offset1 = 0;
				num1 = 0;
				for (j = 0; j < enemyFrameRows.length; j++) {
					if (enemyFrameRows[j] != null) {
						enemyOffsets[j] = offset1;
						offset1 += enemyFrameRows[j].length;
					}
				}
				enemyFrames = new short[offset1][];
				for (j = 0; j < enemyFrameRows.length; j++) {
					if (enemyFrameRows[j] != null) {
						for (k = 0; k < enemyFrameRows[j].length; k++) {
							enemyFrames[num1] = new short[enemyFrameRows[j][k].length];
							System.arraycopy(enemyFrameRows[j][k], 0,
									enemyFrames[num1], 0,
									enemyFrameRows[j][k].length);
							num1++;
						}
					}
				}
				offset2 = 0;
				num2 = 0;
				for (j = 0; j < enemyPartRows.length; j++) {
					if (enemyPartRows[j] != null) {
						enemyPartOffsets[j] = offset2;
						offset2 += enemyPartRows[j].length;
					}
				}
				enemyParts = new short[offset2][];
				for (j = 0; j < enemyPartRows.length; j++) {
					if (enemyPartRows[j] != null) {
						for (k = 0; k < enemyPartRows[j].length; k++) {
							enemyParts[num2] = new short[enemyPartRows[j][k].length];
							System.arraycopy(enemyPartRows[j][k], 0,
									enemyParts[num2], 0,
									enemyPartRows[j][k].length);
							num2++;
						}
					}
				}
				capacity2 = 0;
				for (j = 0; j < enemyCoordRows.length; j++) {
					if (enemyCoordRows[j] != null) {
						enemyCoordOffsets[j] = capacity2;
						// Offsets are shorts, so a total past 32767 wraps negative and the
						// allocation or copy fails into the catch.
						capacity2 += enemyCoordRows[j].length;
					}
				}
				enemyCoords = new short[capacity2];
				for (j = 0; j < enemyCoordRows.length; j++) {
					if (enemyCoordRows[j] != null) {
						System.arraycopy(enemyCoordRows[j], 0, enemyCoords,
								enemyCoordOffsets[j], enemyCoordRows[j].length);
					}
				}
				// Staging rows are set to null only after all three merged arrays are built;
				// merging again without reloading would produce empty arrays.
				if (enemyFrameRows != null) {
					for (j = 0; j < enemyFrameRows.length; j++) {
						enemyPartRows[j] = null;
						enemyFrameRows[j] = null;
						enemyCoordRows[j] = null;
					}
				}
				System.gc();
				break;
			case 1:
				// Trap section
				// Frame data
				offset1 = 0;
				num1 = 0;
				step = 1;
				for (j = 0; j < trapFrameRows.length; j++) {
					if (trapFrameRows[j] != null) {
						trapOffsets[j] = offset1;
						offset1 += trapFrameRows[j].length;
					}
				}
				step = 12;
				trapFrameData = new short[offset1][];
				for (j = 0; j < trapFrameRows.length; j++) {
					if (trapFrameRows[j] != null) {
						for (k = 0; k < trapFrameRows[j].length; k++) {
							trapFrameData[num1] = new short[trapFrameRows[j][k].length];
							System.arraycopy(trapFrameRows[j][k], 0,
									trapFrameData[num1], 0,
									trapFrameRows[j][k].length);
							num1++;
						}
					}
				}
				// Trap parts
				offset2 = 0;
				num2 = 0;
				step = 13;
				for (j = 0; j < trapPartRows.length; j++) {
					if (trapPartRows[j] != null) {
						trapPartOffsets[j] = offset2;
						offset2 += trapPartRows[j].length;
						// Also records the end of this trap's rows at id + 1, so a caller can find
						// how many part rows a trap has. A later loaded id overwrites that slot
						// with its own start, which equals this end.
						trapPartOffsets[j + 1] = offset2;
					}
				}
				trapParts = new short[offset2][];
				step = 14;
				for (j = 0; j < trapPartRows.length; j++) {
					if (trapPartRows[j] != null) {
						for (k = 0; k < trapPartRows[j].length; k++) {
							trapParts[num2] = new short[trapPartRows[j][k].length];
							System.arraycopy(trapPartRows[j][k], 0,
									trapParts[num2], 0, trapPartRows[j][k].length);
							num2++;
						}
					}
				}
				capacity2 = 0;
				step = 15;
				for (j = 0; j < trapCoordRows.length; j++) {
					if (trapCoordRows[j] != null) {
						trapCoordOffsets[j] = capacity2;
						capacity2 += trapCoordRows[j].length;
					}
				}
				step = 16;
				trapCoords = new short[capacity2];
				for (j = 0; j < trapCoordRows.length; j++) {
					if (trapCoordRows[j] != null) {
						System.arraycopy(trapCoordRows[j], 0, trapCoords,
								trapCoordOffsets[j], trapCoordRows[j].length);
					}
				}
				step = 17;
				if (trapFrameRows != null) {
					for (j = 0; j < trapFrameRows.length; j++) {
						trapPartRows[j] = null;
						trapFrameRows[j] = null;
						trapCoordRows[j] = null;
					}
				}
				System.gc();
				break;
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("array copy: ").append(mode).append(" ").append(step).append(e).toString());
		}
	}

	/**
	 * Reads an enemy's rects, part rows and frame rows into the staging slot for index. Ids 11,
	 * 12, 13 and 14 read the files for 0, 2, 1 and 10, but the data is still stored under the
	 * original id. index must be 0 to 19.
	 */
	private static void loadEnemyData(byte index) {
		DataInputStream dis = null;
		int i = 0, j = 0;
		try {
			byte ei;
			switch(index){
			case 11:
				ei = (byte)0;
			break;
			case 12:
				ei = (byte)2;
				break;
			case 13:
				ei = (byte)1;
				break;
			case 14:
				ei = (byte)10;
				break;	
			default:
				ei = index;
			break;
			}
			// A missing resource yields a null stream, so the first read throws and the slot keeps
			// whatever it held.
			dis = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/act/ed").append(ei).append(".cl").toString()));
			// Read coordinates
			enemyCoordRows[index] = new short[dis.readInt()];
			for (i = 0; i < enemyCoordRows[index].length; i++) {
				enemyCoordRows[index][i] = dis.readShort();
			}

			// Read parts
			enemyPartRows[index] = new short[dis.readInt()][];
			for (i = 0; i < enemyPartRows[index].length; i++) {
				enemyPartRows[index][i] = new short[dis.readShort()];
				for (j = 0; j < enemyPartRows[index][i].length; j++) {
					enemyPartRows[index][i][j] = dis.readShort();
				}
			}

			// Read frame data
			enemyFrameRows[index] = new short[dis.readInt()][];
			for (i = 0; i < enemyFrameRows[index].length; i++) {
				enemyFrameRows[index][i] = new short[dis.readShort()];
				for (j = 0; j < enemyFrameRows[index][i].length; j++) {
					enemyFrameRows[index][i][j] = dis.readShort();
				}
			}
			dis.close();
			System.gc();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("enemyDataRead: ").append(e).toString());
		}
	}

	/**
	 * Same file layout as the enemy data, read from /trap/<id>.cl; trapIndex must be 0 to 48 to
	 * fit the staging arrays.
	 */
	private static final void loadTrapData(byte trapIndex) {
		DataInputStream dis = null;
		int j, i;
		try {

			dis = new DataInputStream("".getClass().getResourceAsStream(
					new StringBuffer().append("/trap/").append(trapIndex).append(".cl").toString()));
			// Read coordinates
			trapCoordRows[trapIndex] = new short[dis.readInt()];
			for (i = 0; i < trapCoordRows[trapIndex].length; i++) {
				trapCoordRows[trapIndex][i] = dis.readShort();
			}

			// Read parts
			trapPartRows[trapIndex] = new short[dis.readInt()][];
			for (i = 0; i < trapPartRows[trapIndex].length; i++) {
				trapPartRows[trapIndex][i] = new short[dis.readShort()];
				for (j = 0; j < trapPartRows[trapIndex][i].length; j++) {
					trapPartRows[trapIndex][i][j] = dis.readShort();
				}
			}

			// Read frame data
			trapFrameRows[trapIndex] = new short[dis.readInt()][];
			for (i = 0; i < trapFrameRows[trapIndex].length; i++) {
				trapFrameRows[trapIndex][i] = new short[dis.readShort()];
				for (j = 0; j < trapFrameRows[trapIndex][i].length; j++) {
					trapFrameRows[trapIndex][i][j] = dis.readShort();
				}
			}
			dis.close();
			System.gc();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("trapDataRead: ").append(trapIndex).append(e).toString());
		}
	}

	/**
	 * /map/md<level> holds a short header length and that many shorts, then a short block count
	 * with each block stored as a short length plus shorts.
	 */
	private static final void loadMapData(int levelIdx) {
		DataInputStream dis = null;
		int j, i;
		try {
			dis = new DataInputStream("".getClass().getResourceAsStream(
					new StringBuffer().append("/map/md").append(levelIdx).toString()));
			mapHeader = new short[dis.readShort()];
			for (i = 0; i < mapHeader.length; i++) {
				mapHeader[i] = dis.readShort();
			}
			mapBlocks = new short[dis.readShort()][];
			for (i = 0; i < mapBlocks.length; i++) {
				mapBlocks[i] = new short[dis.readShort()];
				for (j = 0; j < mapBlocks[i].length; j++) {
					mapBlocks[i][j] = dis.readShort();
				}
			}
			dis.close();
			System.gc();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("readMap: ").append(e).toString());
		}
	}

	/**
	 * Reads what is left of a resource stream. available() and a single read may report less
	 * than the whole resource.
	 */
	static byte[] readToEnd(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[512];
		// Stops at the first read returning -1 or 0, copying 512 bytes at most per pass.
		for (int n; (n = in.read(chunk)) > 0; ) {
			bytes.write(chunk, 0, n);
		}
		return bytes.toByteArray();
	}

	private static Image readImageData(String filename) {
		byte[] buffer = new byte[8];
		try {
			DataInputStream dis = new DataInputStream("".getClass()
					.getResourceAsStream(new StringBuffer().append("/").append(filename).toString()));
			// The payload takes every byte after the 8-byte header, read to the end of the stream.
			// Its first four slots, as read from the file, are then overwritten from the header.
			dis.readFully(buffer);
			byte[] data = readToEnd(dis);
			// The 8-byte header holds the first four image bytes as nibble pairs.
			for (int i = 0; i < 4; i++) {
				// Each pair of header bytes is combined as high nibble and low nibble: header
				// bytes 3 and 10 give 0x3A. Header bytes above 15 would set bits beyond the high
				// nibble.
				data[i] = (byte) ((buffer[i << 1] << 4) | (buffer[(i << 1) + 1]));
			}
			// data must now hold a complete encoded image, and an undecodable one throws into the
			// catch.
			Image res = Image.createImage(data, 0, data.length);
			dis.close();
			return res;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("imageDataRead: ").append(filename).append(" ").append(e).toString());
			// Any failure, including a missing resource or a payload shorter than four bytes,
			// returns null.
			return null;
		} finally {
			System.gc();
		}
	}

}
