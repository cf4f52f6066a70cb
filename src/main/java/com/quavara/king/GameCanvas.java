/*
 * Runs a side-scrolling fighting game on one full-screen canvas driven by a worker thread: each
 * pass of run turns the latest key action into changes for the current screen, advances that
 * screen, repaints synchronously and sleeps out a fixed frame period. Game state lives in static
 * fields shared by the update and paint paths, chiefly scene and its sub-states menuState,
 * gameState, playState and pauseState, which setScene switches together. During play, updateGame
 * moves the camera, spawns actors from the loader's scene tables, runs the player and enemies and
 * fires story triggers, while paint layers backgrounds, tiles and depth-sorted actors. A startup
 * phase first decrypts a bundled resource with RC4 and SHA-1, then hands control to the MIDlet.
 */
package com.quavara.king;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameConfig, Runnable {
  /**
   * Top-level screen read by run and paint: 0 splash image, 1 a timed frame drawn by drawFrame, 2
   * title, 3 menus, 4 game, 6 pause screen, 7 and 8 timed splash screens, 9 quit, 10 sound prompt.
   * The main loop in run goes on only while this is 0 or more, so setScene(5, ...) and option 0 of
   * the quit dialog end the game by setting -1.
   */
  private static int scene = -1;

  /**
   * Sub-state of scene 3. -1, and any value without its own case, is the main list of six items; 1
   * to 4 are panels, 5 the quit dialog, 6 the highlight animation between items and 7 the new-game
   * confirmation.
   */
  private static int menuState = -1;

  /**
   * Screen y of the main-menu highlight. It rests at 164 + 22 * menuCursor and menuState 6
   * animates it toward that value; the loading screen sets 166 when returning to the menu.
   */
  private static int highlightY;

  /**
   * Index of the current pair in cursorShakeOffsets, where pair k is entries 2k and 2k + 1.
   */
  private static int cursorShakeStep;

  /**
   * Eight pairs of offsets handed to drawHeaderBar while the highlight moves. Their size rises to
   * 40 and falls back, ending with a 0, 0 pair and a small -8, 8 pair.
   */
  private static int[] cursorShakeOffsets = { -20, 20, -30, 30, -40, 40, -40, 40, -30, 30, -20, 20, 0, 0, -8, 8 };

  /**
   * Sub-state of scene 4: 0 loading, 1 playing, 2 paused, 4 game over, 5 ending credits, 8
   * stage-clear screen, 9 opening credits, 10 stage intro, 11 fade-in after the intro, 12 the
   * player walking off the right edge.
   */
  public static int gameState = -1;

  /**
   * Sub-state of gameState 2: 0 resumes play on the next update, 1 the settings panel, 2 a
   * read-only panel left with soft key 18, 3 nothing, and anything else the four-item pause menu.
   */
  private static int pauseState = -1;

  /**
   * Sub-state of gameState 1: 1 waits for the fight to end, 2 dialogue, 3 boss walk-in, 4 fade to
   * the ending, 5 a 200-frame wait before the walk-off, 6 a scripted walk before dialogue; -1 and
   * other values are normal play.
   */
  private static int playState = -1;

  private static GameLoader loader = new GameLoader();

  public static BitmapFont fontRenderer = new BitmapFont();

  public static Hero player = new Hero();

  /**
   * Fixed pools of reusable objects. A slot whose state is -1 is free, findFreeSlot returns the
   * lowest free index, and resetObjects frees every slot at each level start.
   */
  private static Enemy[] enemies = new Enemy[20];

  /**
   * Prop pool filled by spawnProp. updateObjects keeps a prop in state 2 animated even off screen;
   * other props animate only while visible.
   */
  private static SpriteAnimator[] props = new SpriteAnimator[20];

  /**
   * Pool for objects built from monsterData and spawned from sceneInfo[2]. The player can hold
   * one, whose slot is kept in player.playerIndex.
   */
  public static SpriteAnimator[] monster = new SpriteAnimator[40];

  /**
   * Pool for sceneInfo[3] records; they also take their sizes from monsterData rows.
   */
  private static SpriteAnimator[] trap = new SpriteAnimator[10];

  /**
   * Short-lived effects. The type decides how updateObjects steps them and how drawScene part 4
   * draws them.
   */
  private static Sprite[] effects = new Sprite[10];

  /**
   * At most five bullets exist at once; spawnBullet silently drops a bullet when all five slots
   * are taken.
   */
  private static Bullet[] bullets = new Bullet[5];

  /**
   * Sized by initLevel: 20 for stages 12 and 13 and 3 for stage 14. Other stages keep the previous
   * array, which starts as null and which resetObjects then skips.
   */
  private static Sparkle[] particles;

  /**
   * Music volume from 0 to 10, changed in the settings panels; reaching 0 there also turns music
   * off.
   */
  public static byte soundVolume;

  /**
   * Whether music plays; checked before every play or stop call, so with music off the player is
   * never touched.
   */
  private static boolean musicOn;

  /**
   * Read by attackEnemies before vibrating for 200 ms; fire on row 1 of either settings panel
   * flips it.
   */
  public static boolean vibrateOn = true;

  /**
   * Action code of the latest key from keyToAction, or -1 for none. Most branches of run set it
   * back to -1 once used, so a press acts once; walking states keep it so a held key repeats.
   */
  private static int keyAction;

  /**
   * Current level. It indexes GameConfig tables such as storyTriggers and flagTable and selects
   * per-stage effects in updateObjects and drawGame.
   */
  public static byte stage;

  /**
   * How the next load builds the player and where it leads: 0 new game, 1 next stage or exit
   * (keeps hp and heat), 2 back to the main menu, 3 retry with fresh values, 4 continue from a
   * save (keeps hp and heat).
   */
  private static byte loadMode;

  /**
   * Selected item in lists and dialogs. The stage-clear screen reuses it as the x of a sliding
   * image, running from 240 down to 28.
   */
  private static int menuCursor;

  /**
   * Cursor before the latest up or down move; the highlight animation compares it with menuCursor
   * to pick a direction.
   */
  private static int lastCursor;

  /**
   * Amount subtracted from sceneCounter each frame on the credit screens: 3 scrolls faster, -3
   * backward, 0 stops. Every key release sets it back to 1.
   */
  private static byte scrollSpeed;

  /**
   * Camera world x, i.e. the left screen edge; minCameraX and maxCameraX bound it.
   */
  public static int cameraX;

  private static int flagVl;

  /**
   * Camera x at the end of the previous updateGame or intro step; its difference to cameraX is the
   * drift handed to particles.
   */
  private static int lastCameraX;

  /**
   * Camera x when the far background last shifted; farBgX moves one step each time the camera has
   * gone more than 4 px from here.
   */
  private static int farBgCameraX;

  private static int farBgX;

  /**
   * Player x seen by the previous camera update; a change tells the camera the player moved while
   * sitting exactly on the anchor.
   */
  private static int lastPlayerX;

  /**
   * Camera bounds. updateGame rewrites them only while no enemy chases, so a fight keeps the
   * camera locked.
   */
  public static int minCameraX;

  public static int maxCameraX;

  /**
   * World width in pixels: mapCols tiles of 16 px each.
   */
  public static short worldWidth;

  private static short mapHeight;

  private static short mapCols;

  private static short mapRows;

  /**
   * Read from sceneInfo[4][1]; the upper limit of elevation in isInBounds, the range of random
   * drop elevations, and twice the player's start elevation.
   */
  private static short groundMid;

  /**
   * Read from sceneInfo[4][0]; groundMin is mapHeight minus this value.
   */
  private static short groundMax;

  /**
   * Screen y of elevation 0: mapHeight - groundMax, added to an actor's elevation and y before
   * toScreenY.
   */
  public static int groundMin;

  /**
   * Counter with a meaning per screen: loading bar width (to 240), selected row (0 or 1) in
   * two-row panels, credit scroll offset (0 down to -400 or -700), game-over curtain height (to
   * 340) and the stage-clear title x (-133 up to 57).
   */
  private static int sceneCounter;

  /**
   * Frame counter between particle spawns: counts up to 6 in stages 12 and 13, and counts down
   * from a random delay in stage 14.
   */
  private static byte particleTimer;

  /**
   * Set by updateGame when the camera is free and waves remain, and drawn only during normal play.
   */
  private static boolean showGoSign;

  /**
   * Horizontal shift of the go sign, toggled between 8 and 0 every 4 ticks.
   */
  private static short goSignOffset = 5;

  /**
   * Paint counter of the go sign, 0 to 150, then back to 0.
   */
  private static short goSignTick;

  /**
   * Number of enemies chasing in the last update. Zero unlocks the camera, enables exits and shows
   * the exit marker.
   */
  private static byte chasingCount;

  /**
   * Text and remaining paints of the banner drawn by drawScene part 10.
   */
  private static String messageText;

  private static int messageTime;

  /**
   * Offset of the scrolling layer of drawScene part 3; it advances 20 px per paint and wraps at
   * the image width.
   */
  private static short bgScrollX;

  /**
   * Vertical offset added by toScreenY to every drawn world y; set by updateShake and by the stage
   * 10 scenery cycle.
   */
  private static short shakeOffset;

  /**
   * Frame counter for scenery effects: 0 to 4 in stage 10, and up to 101 for the full-screen tile
   * flash of stages 12 and 13.
   */
  private static byte sceneryTick;

  /**
   * Index of the last enemy damaged by the player or a monster; drawGame shows a boss bar for it
   * while it is in state 7 or 8.
   */
  private static byte lastHitEnemy;

  /**
   * Index into the tip texts: random for a new game, 5 after the ending.
   */
  public static byte tipIndex;

  /**
   * Current part-list frame, position in the 5-frame row, and paint delay of the exit marker.
   */
  private static byte exitMarkerFrame;

  private static byte exitMarkerStep;

  private static byte exitMarkerDelay;

  /**
   * Decides what follows the end of a fight in playState 1: 16 brings in a boss, 5 fades to the
   * ending, other values drop bonus props and end the stage.
   */
  public static byte bossType;

  /**
   * Enemy slot of the boss, checked by playState 1 and driven by the boss walk-in and dialogue
   * steps.
   */
  private static byte bossIndex;

  /**
   * True while the cut-in of drawScene part 9 plays; normal updates are skipped and only the
   * player is drawn over it.
   */
  private static boolean specialAnim;

  /**
   * Step (0 to 3) of the cut-in and its per-step counter: a slide offset in step 0, a path index
   * in step 2, a flash count in step 3.
   */
  private static byte specialStep;

  private static short specialOffset;

  /**
   * Parallel arrays filled by addDrawItem on every paint: kind (0 player, 1 enemy, 2 prop, 3
   * monster, 4 effect, 5 bullet, 6 trap), pool slot and elevation, the last being the sort key.
   */
  private static int[] drawKinds = new int[50];

  private static int[] drawSlots = new int[50];

  private static int[] drawDepths = new int[50];

  /**
   * Lines of the dialogue page shown in playState 2, produced by splitPipe from the current story
   * text.
   */
  private static String[] storyText;

  /**
   * Story group, page within it, and the end mode chosen when the last page is passed.
   */
  private static byte storyGroup;

  private static byte storyPage;

  private static byte storyEndMode;

  /**
   * Set when a fade to black is running: in the stage intro it leads to play, and it is also set
   * for the fade to the ending.
   */
  private static boolean fadeOut;

  /**
   * Overlay alpha for drawScene part 12. Values outside 0-255, such as the -1 left after a
   * fade-in, draw nothing.
   */
  private static int fadeAlpha;

  /**
   * Intro text scroll position in pixels; on the opening credits it instead counts paints for the
   * background flicker.
   */
  private static int scrollTick;

  /**
   * Set once the intro text has fully scrolled, after which any key starts the fade.
   */
  private static boolean introDone;

  /**
   * Flicker state of the opening credits: whether a flicker time is chosen, and the chosen paint
   * count from flickerTimes.
   */
  private static boolean flickerArmed;

  private static int flickerAt;

  private static final int[] flickerTimes = new int[] { 10, 30, 50, 80 };

  /**
   * Frames counted in playState 5; at 200 the walk-off starts.
   */
  private static long waitTicks;

  /**
   * Tutorial arrows of stage 0: shown until every hint x is passed, with the current hint and its
   * frame step.
   */
  private static boolean showArrowHint;

  private static byte hintIndex;

  private static byte hintStep;

  /**
   * Timestamp for the 2000 ms waits of scenes 0, 7 and 8.
   */
  private static long lastTime;

  /**
   * Scene active when the canvas was hidden, restored by showNotify.
   */
  private static int savedScene;

  /**
   * Held directions: 0 up, 1 down, 2 left, 3 right; keyReleased falls back to these.
   */
  private static boolean[] keys = new boolean[4];

  /**
   * Whether a shake runs and its step, advanced once per update by updateShake.
   */
  private static boolean shaking;

  private static byte shakeStep;

  /**
   * Number of sceneInfo[1] entries already used to lock the camera.
   */
  private static int waveIndex;

  /**
   * Number of sceneInfo[2] and sceneInfo[3] records already spawned.
   */
  private static byte monsterSpawnIndex;

  private static byte trapSpawnIndex;

  /**
   * Player x when a story trigger fired; playState 6 walks the player 60 px past it.
   */
  private static int storyStartX;

  /**
   * Number of story triggers of the current stage already fired.
   */
  private static int storyIndex;

  /**
   * Target milliseconds per frame of the main loop: 40 normally, 250 after clearEnemies until an
   * enemy reaches state 9.
   */
  private static int framePeriod = 40;

  /**
   * Twenty strings built by loadSplash from the first 80 decrypted bytes; during startup paint
   * passes each through decodeString once.
   */
  private static String[] keyImages = new String[20];

  /**
   * Raw bytes of the bundled resource, read at class load; loadSplash replaces it with the
   * decrypted data and then drops it.
   */
  private static byte[] keyBuffer = new byte[1991];

  /**
   * Number of keyImages entries already passed through decodeString.
   */
  private int keyIndex = 0;

  /**
   * Startup timing: each step counts splashDelay ms, and the splash ends once splashElapsed
   * reaches splashDuration.
   */
  private int splashDelay;

  private long splashDuration;

  private static long splashElapsed;

  private static MIDlet midlet;

  /**
   * Image decoded from the decrypted data and drawn centred during startup.
   */
  private Image licenseImage;

  /**
   * Version byte that decryptBlock requires as the first byte of the block.
   */
  private byte formatVersion = 2;

  /**
   * RC4 permutation; with rc4I and rc4J it carries the keystream position between rc4Crypt calls.
   */
  private final byte[] rc4State = new byte[256];

  private int rc4I;

  private int rc4J;

  /**
   * SHA-1 chaining words, the number of bits already hashed, the partial 64-byte block and the
   * 80-word schedule.
   */
  private int sha1H0;

  private int sha1H1;

  private int sha1H2;

  private int sha1H3;

  private int sha1H4;

  private long sha1Length;

  private int sha1BufferLength;

  private byte[] sha1Buffer;

  private int[] sha1Words;

  /**
   * 0 during startup, 1 after markStarted, 2 after the first hide. nowMillis, openResource and
   * getCurrentDisplayable hold back real results while it is below 1.
   */
  private static int startupStage = 0;

  /**
   * Constants compared with hashString results by isOK, isValidMID and isValidCanvas.
   */
  private static int licenseCheck0 = -824063319;

  private static long licenseCheck1 = -1543646321;

  private static int licenseCheck2 = 879515047;

  private static long licenseCheck3 = 162494330;

  private static int licenseCheck4 = -1511646519;

  private static long licenseCheck5 = 162494330;

  private static int licenseCheck6 = 1315514416;

  private static long licenseCheck7 = 19526;

  private static int licenseCheck8 = -2061195659;

  private static long licenseCheck9 = -511460687;

  private static int licenseCheck10 = -192095949;

  private static long licenseCheck11 = 298962123;

  private static int licenseCheck12 = -1220193729;

  private static long licenseCheck13 = 158654433;

  private static int licenseCheck14 = -150688847;

  private static long licenseCheck15 = 1621702674;

  private static int licenseCheck16 = -192059791;

  private static long licenseCheck17 = -1757902259;

  private static int licenseCheck18 = -682398784;

  private static long licenseCheck19 = -1509249535;

  static {
    // Runs at class load, before any constructor; any failure is swallowed and leaves keyBuffer as
    // allocated.
    try {
      InputStream inputStream = "".getClass().getResourceAsStream("/_bb");

      inputStream.read(keyBuffer);
      inputStream.close();
    } catch (Exception e) {}
  }

  /**
   * Builds the game canvas: loads icon images, the bitmap font and the splash image, then starts
   * on scene 0.
   */
  public GameCanvas() {
    setFullScreenMode(true);
    // Loads one image per slot of iconImages, named sp0, sp1 and so on; scene 7 later draws slot
    // 3.
    for (int i = 0; i < GameLoader.iconImages.length; i++) {
      GameLoader.iconImages[i] = GameLoader.loadImage("sp" + i);
    }
    fontRenderer.loadFont("king.bin");
    GameLoader.splashImage = GameLoader.loadImage("MM");
    // Scene 0 shows the splash image; run moves on 2000 ms after lastTime.
    setScene(0, -1, -1);
    lastTime = nowMillis();
  }

  /**
   * The first hide after startup only advances startupStage from 1 to 2 and leaves the game alone.
   * Later hides remember the scene, stop the music and switch to the pause screen of scene 6.
   */
  public final void hideNotify() {
    if (startupStage == 1) {
      startupStage++;
      return;
    }
    savedScene = scene;
    if (musicOn) {
      GameLoader.stopMusic(GameLoader.musicPlayer);
    }
    // Clearing the held flags keeps a direction from staying down when its release happens while
    // the canvas is hidden.
    for (int i = 0; i < keys.length; i++) {
      keys[i] = false;
    }
    setScene(6, -1, -1);
  }

  /**
   * Returns straight to the scene saved by hideNotify, so scene 6 lasts only while the canvas is
   * hidden; music restarts if it is on.
   */
  public final void showNotify() {
    scene = savedScene;
    if (musicOn) {
      GameLoader.playMusic(GameLoader.musicPlayer);
    }
  }

  /**
   * keyAction keeps only the latest press. The four direction flags are tracked separately so
   * keyReleased can fall back to one still held.
   */
  public final void keyPressed(int key) {
    keyAction = keyToAction(key);
    // Actions 19 to 22 and the digit actions 2, 8, 4 and 6 both set the flag of the same
    // direction.
    switch (keyAction) {
      case 2:
      case 19:
        keys[0] = true;
        return;
      case 4:
      case 21:
        keys[2] = true;
        return;
      case 6:
      case 22:
        keys[3] = true;
        return;
      case 8:
      case 20:
        keys[1] = true;
        return;
    }
  }

  public final void keyReleased(int key) {
    switch (keyToAction(key)) {
      case 2:
      case 19:
        keys[0] = false;

        break;
      case 4:
      case 21:
        keys[2] = false;

        break;
      case 6:
      case 22:
        keys[3] = false;

        break;
      case 8:
      case 20:
        keys[1] = false;

        break;
    }
    // After a release, keyAction falls back to a still-held direction, checked in the order up,
    // down, left, right, or else to -1. A walk therefore continues when one of two held directions
    // is let go.
    keyAction = (keys[0] ? 19 : keys[1] ? 20 : keys[2] ? 21 : keys[3] ? 22 : -1);

    // Any release also puts the credit scroll back to 1 px per frame.
    scrollSpeed = 1;
  }

  /**
   * Maps device key codes to action codes: -1 to -4 become 19 to 22 (up, down, left, right), -5
   * becomes fire 16, and -6, -7 with their -21/-22 and -202/-203 variants become the soft keys 17
   * and 18. Digits 0 to 9 map to 0 to 9, '#' to 25, '*' to 23, and some letter codes double for
   * directions, fire and digits. Any other key gives -1.
   */
  private static int keyToAction(int key) {
    switch (key) {
      case -1:
      case 116:
        return 19;
      case -2:
      case 98:
        return 20;
      case -3:
      case 100:
        return 21;
      case -4:
      case 107:
        return 22;
      case -5:
      case 103:
        return 16;
      case 49:
      case 114:
        return 1;
      case 48:
        return 0;
      case 50:
        return 2;
      case 51:
      case 117:
        return 3;
      case 52:
        return 4;
      case 53:
        return 5;
      case 54:
        return 6;
      case 55:
      case 120:
        return 7;
      case 56:
        return 8;
      case 57:
      case 110:
        return 9;
      case 35:
        return 25;
      case 42:
        return 23;
      case -6:
      case -21:
      case -202:
        return 17;
      case -7:
      case -22:
      case -203:
        return 18;
    }
    return -1;
  }

  /**
   * Wraps past max to 0; with max 5 the cursor runs 0 to 5 and moving down from 5 gives 0.
   */
  private static final void cursorDown(int from, int max) {
    menuCursor = menuCursor < max ? menuCursor + 1 : 0;
  }

  /**
   * Wraps below 0 to max; moving up from 0 with max 3 gives 3.
   */
  private static final void cursorUp(int from, int max) {
    menuCursor = menuCursor > 0 ? menuCursor - 1 : max;
  }

  /**
   * Sets scene and, for scenes 3 and 4, the matching sub-state. The third argument is only stored
   * for gameState 1 (playState) and 2 (pauseState); -1 there means normal play or the pause menu.
   * Some states also load images or reset counters here.
   */
  private static void setScene(int newScene, int subState, int playSubState) {
    scene = newScene;
    switch (newScene) {
      case 1:
        loader.loadMenuImages(0);

        return;
      case 5:
        // Scene 5 is a request to stop: -1 ends the main loop in run, which then destroys the app.
        scene = -1;
        break;
      case 10:
        return;
      case 3:
        menuState = subState;
        switch (subState) {
          case 0:
            return;
          case 1:
            return;
          case 2:
            return;
          case 3:
            return;
          case 4:
            return;
          case 5:
            // The quit dialog opens with row 1 selected.
            sceneCounter = 1;
            return;
          default:
            return;
        }
      case 4:
        gameState = subState;
        switch (subState) {
          case 0:
            sceneCounter = 0;
            // Loading starts with an empty bar; the loader reports through GameLoader.loadDone,
            // which run watches.
            loader.startLoading(loadMode);
            return;
          case 1:
            playState = playSubState;
            return;
          case 2:
            pauseState = playSubState;
            return;
          case 4:
            // The game-over choice starts on item 0; gameOver resets sceneCounter for the curtain.
            menuCursor = 0;
            break;
          case 5:
            sceneCounter = 0;
            loader.loadMenuImages(4);

            return;
          case 8:
            loader.loadMenuImages(3);
            return;
          case 9:
            // The opening credits start fully covered and fade in by 5 per frame.
            fadeAlpha = 255;
            sceneCounter = 0;
            scrollTick = 0;

            loader.loadMenuImages(1);

            return;
          default:
            break;
        }

        return;
      default:
        break;
    }
  }

  /**
   * Reads map size and ground limits from sceneInfo[4] and clears all per-level state. Mode 0 also
   * places the enemies from sceneInfo[0]; mode 1, used for the stage intro, leaves them out.
   * Errors are logged and leave the level partly set up.
   */
  private static void initLevel(int mode) {
    try {
      System.out.println("gameinfoinit:   " + stage);

      // Tiles are 16 px, so width and height are tile counts shifted left by 4. Example: 40
      // columns give a worldWidth of 640.
      mapCols = GameLoader.sceneInfo[4][4];
      mapRows = GameLoader.sceneInfo[4][5];
      worldWidth = ((short)(mapCols << 4));
      mapHeight = ((short)(mapRows << 4));
      groundMax = GameLoader.sceneInfo[4][0];
      groundMid = GameLoader.sceneInfo[4][1];
      // Example: mapHeight 320 and groundMax 120 give groundMin 200, the screen y of elevation 0.
      groundMin = mapHeight - groundMax;
      cameraX = 0;
      flagVl = 0;
      lastCameraX = 0;
      farBgX = 0;
      farBgCameraX = 0;
      minCameraX = 0;
      // The camera starts free over the whole map; updateGame narrows the bounds at the first
      // wave.
      maxCameraX = worldWidth;
      monsterSpawnIndex = 0;
      waveIndex = 0;
      trapSpawnIndex = 0;
      shakeOffset = 0;
      bgScrollX = 0;
      sceneryTick = 0;
      particleTimer = 0;
      storyIndex = 0;
      scrollTick = 0;
      fadeOut = false;
      introDone = false;
      waitTicks = 0L;
      showArrowHint = true;
      hintIndex = 0;

      // Particle pools are replaced only for stages 12, 13 and 14; resetObjects runs after this so
      // the new array gets its objects.
      if ((stage != 12) && (stage != 13)) {
        if (stage == 14) {
          particles = new Sparkle[3];
        }
      } else {
        particles = new Sparkle[20];
      }
      resetObjects();
      if (mode == 0) {
        // Each enemy record is 8 shorts. The type at offset 0 selects a 6-entry row of enemyData:
        // entries 0-2 go to setup, and entry 5 is passed twice to reset.
        for (int j = 0; j < GameLoader.sceneInfo[0].length / 8; j++) {
          byte type = (byte)GameLoader.sceneInfo[0][(j << 3)];
          enemies[j].setup((byte)j,
                  GameLoader.sceneInfo[0][((j << 3) + 1)],
                  0,
                  GameLoader.sceneInfo[0][((j << 3) + 2)],

                  GameConfig.enemyData[(type * 6)],
                  GameConfig.enemyData[(type * 6 + 1)],

                  GameConfig.enemyData[(type * 6 + 2)],
                  type,
                  (byte)GameLoader.sceneInfo[0][((j << 3) + 6)]);

          enemies[j].reset(GameConfig.enemyData[(type * 6 + 5)],
                  GameConfig.enemyData[(type * 6 + 5)],
                  GameLoader.sceneInfo[0][((j << 3) + 5)],
                  (byte)GameLoader.sceneInfo[0][((j << 3) + 4)],
                  (byte)GameLoader.sceneInfo[0][((j << 3) + 3)],
                  GameLoader.sceneInfo[0][((j << 3) + 7)]);
        }
      }
      // Collects garbage from the old level and yields once before play starts.
      System.gc();
      Thread.yield();

      return;
    } catch (Exception e) {
      System.out.println("gameinfoinit: " + e);
    }
  }

  /**
   * Creates missing pool objects on the first call, then marks every slot free (state -1) and
   * hidden; particles use phase -1 instead.
   */
  private static final void resetObjects() {
    for (int i = 0; i < enemies.length; i++) {
      if (enemies[i] == null)
        enemies[i] = new Enemy();
      enemies[i].state = -1;
      enemies[i].active = false;
    }
    for (int i = 0; i < props.length; i++) {
      if (props[i] == null)
        props[i] = new SpriteAnimator();
      props[i].state = -1;
      props[i].active = false;
    }
    for (int i = 0; i < monster.length; i++) {
      if (monster[i] == null)
        monster[i] = new SpriteAnimator();
      monster[i].state = -1;
      monster[i].active = false;
    }
    for (int i = 0; i < effects.length; i++) {
      if (effects[i] == null)
        effects[i] = new Sprite();
      effects[i].state = -1;
      effects[i].active = false;
    }
    if (particles != null) {
      for (int i = 0; i < particles.length; i++) {
        if (particles[i] == null)
          particles[i] = new Sparkle();
        particles[i].phase = -1;
      }
    }
    for (int i = 0; i < bullets.length; i++) {
      if (bullets[i] == null)
        bullets[i] = new Bullet();
      bullets[i].state = -1;
      bullets[i].active = false;
    }
    for (int i = 0; i < trap.length; i++) {
      if (trap[i] == null)
        trap[i] = new SpriteAnimator();
      trap[i].state = -1;
      trap[i].active = false;
    }
  }

  private static final void updateObjects() {
    // Props are drawn when active; off-screen props lose active unless they are in state 2.
    for (int i = 0; i < props.length; i++) {
      if (props[i].state != -1) {
        // Object x is the centre, so the left edge on screen is x minus half the hit width minus
        // cameraX.
        int screenX = props[i].x - (props[i].hitWidth >> 1) - cameraX;

        if ((props[i].state != 2) && (!GameLoader.isOnScreen(screenX, props[i].elevation, props[i].hitWidth, props[i].hitHeight))) {
          props[i].active = false;
        } else {
          props[i].active = true;
          props[i].advanceFrame();
        }
      }
    }
    for (int i = 0; i < trap.length; i++) {
      if (trap[i].state != -1) {
        int screenX = trap[i].x - (trap[i].hitWidth >> 1) - cameraX;

        if (GameLoader.isOnScreen(screenX, trap[i].elevation, trap[i].hitWidth, trap[i].hitHeight)) {
          trap[i].active = true;
          trap[i].advanceFrame();
        } else {
          trap[i].active = false;
        }
      }
    }
    // Bullets update themselves; drawing and removal depend on Bullet.update.
    for (int i = 0; i < bullets.length; i++) {
      if (bullets[i].state != -1) {
        bullets[i].update();
      }
    }
    for (int i = 0; i < effects.length; i++) {
      if (effects[i].state != -1) {
        Sprite effect = effects[i];
        // Effect type 6 rises 5 px per frame and is freed once y falls below -130. Other effects
        // step through effectFrames[type] and are freed after its last frame.
        if (effect.type == 6) {
          effect.y -= 5;
          if (effect.y < -130) {
            effect.state = -1;
            effect.active = false;
          }
        } else if (effect.frameIndex >= GameLoader.effectFrames[effect.type].length) {
          effect.state = -1;
          effect.active = false;
        } else {
          effect.frameValue = GameLoader.effectFrames[effect.type][effect.frameIndex];
          effect.frameIndex++;
        }
      }
    }
    switch (stage) {
      // Stage 10 cycles sceneryTick through 0-4: at 2 the whole view moves up 1 px, and at 4 it
      // returns and the counter wraps to 0 after the increment below.
      case 10:
        if (sceneryTick == 2) {
          shakeOffset = -1;
          break;
        }
        if (sceneryTick == 4) {
          shakeOffset = 0;
          sceneryTick = -1;
        }
        break;
      case 12:
      case 13:
        // Stages 12 and 13 try to spawn particles every sixth frame. drift hands each particle the
        // camera's move since the last frame (lastCameraX - cameraX).
        if (++particleTimer > 5) {
          spawnParticles(0);
          particleTimer = 0;
        }
        for (int k = 0; k < particles.length; k++) {
          if (particles[k].phase != -1) {
            particles[k].drift = lastCameraX - cameraX;
            particles[k].update();
          }
        }
        break;
      case 14:
        // Stage 14 waits a random 0-49 frames between single particles. Returning here skips the
        // sceneryTick increment.
        if (--particleTimer < 0) {
          spawnParticles(1);
          particleTimer = ((byte)(Math.abs(GameLoader.nextRandom()) % 50));
        }
        for (int k = 0; k < particles.length; k++)
          if (particles[k].phase != -1)
            particles[k].update();
        return;
      default:
        return;
    }

    sceneryTick++;
  }

  /**
   * Starts a five-step vertical shake: updateShake then sets offsets -3, 0, -2, 0 on steps 1 to 4
   * and stops.
   */
  public static final void startShake() {
    shaking = true;
    shakeStep = 0;
  }

  /**
   * Step 0 leaves the offset alone; step 4 sets it back to 0 and wraps the step to 0 through -1
   * plus the increment below.
   */
  private static final void updateShake() {
    switch (shakeStep) {
      case 1:
        shakeOffset = -3;

        break;
      case 2:
        shakeOffset = 0;

        break;
      case 3:
        shakeOffset = -2;

        break;
      case 4:
        shakeOffset = 0;
        shakeStep = -1;

        shaking = false;
        break;
      default:
        break;
    }
    shakeStep++;
  }

  /**
   * Runs one frame of play in a fixed order: camera, spawning, monsters, player, enemies, camera
   * bounds, objects, story triggers, shake. Any exception is logged and the rest of the frame is
   * skipped.
   */
  private static final void updateGame() {
    try {
      // The camera keeps the player 80 px from the left edge for facing 0 and 160 px for facing 1.
      // It moves 2 * moveStep per frame toward that and snaps when it would overshoot. Example:
      // moveStep 4, cameraX 100, player.x 200, facing 0: the target is 120, so cameraX goes 108, 116,
      // then snaps to 120.
      if (player.facing == 0) {
        int center = cameraX + 80;

        if (player.x < center) {
          cameraX -= (player.moveStep << 1);

          if (player.x > cameraX + 80)
            cameraX = player.x - 80;
        } else if (player.x > center) {
          cameraX += (player.moveStep << 1);

          if (player.x < cameraX + 80)
            cameraX = player.x - 80;
        } else if (lastPlayerX != player.x) {
          // When the player sits exactly on the anchor but moved since last frame, the camera
          // moves one moveStep: forward for facing 0, backward for facing 1.
          cameraX += player.moveStep;
        }
      }
      else {
        int center = cameraX + 160;
        if (player.x < center) {
          cameraX -= (player.moveStep << 1);

          if (player.x > cameraX + 160)
            cameraX = player.x - 160;
        } else if (player.x > center) {
          cameraX += (player.moveStep << 1);

          if (player.x < cameraX + 160)
            cameraX = player.x - 160;
        } else if (lastPlayerX != player.x) {
          cameraX -= player.moveStep;
        }
      }
      // The upper bound is applied last, so it wins when the bounds are less than a screen apart.
      // Example: maxCameraX 640 allows cameraX at most 400.
      if (cameraX < minCameraX)
        cameraX = minCameraX;
      if (cameraX + 240 > maxCameraX)
        cameraX = maxCameraX - 240;
      lastPlayerX = player.x;
      spawnMonsters();
      // sceneInfo[4][6] set to -1 turns off trap spawning for the level.
      if (GameLoader.sceneInfo[4][6] != -1) {
        spawnTraps();
      }
      // Monsters in states 1 and 3 stay active and animated wherever they are; others only while
      // their box is on screen.
      for (int k = 0; k < monster.length; k++) {
        if (monster[k].state != -1) {
          switch (monster[k].state) {
            case 1:
            case 3:
              monster[k].active = true;
              monster[k].advanceFrame();
              break;
            default:
              int screenX = monster[k].x - (monster[k].hitWidth >> 1) - cameraX;

              if (GameLoader.isOnScreen(screenX, monster[k].elevation, monster[k].hitWidth, monster[k].hitHeight)) {
                monster[k].active = true;
                monster[k].advanceFrame();
                break;
              }
              monster[k].active = false;
              break;
          }

        }

      }

      // The player updates before the enemies, so enemies react to its new position in the same
      // frame.
      player.update();

      // chasingCount counts enemies already chasing. Zero means the current fight is over and
      // unlocks the camera below.
      chasingCount = 0;
      for (int j = 0; j < enemies.length; j++) {
        if (enemies[j].state != -1) {
          if (!enemies[j].chasing) {
            switch (enemies[j].behavior) {
              case 0:
                // Behaviour 0 enemies become visible once their left edge reaches the screen's
                // right edge, but only chase when that edge reaches the x held in chaseX.
                // Behaviours 1 and 2 appear and chase together at that x.
                if (!enemies[j].active && enemies[j].x - (enemies[j].hitWidth >> 1) < cameraX + 240) {
                  enemies[j].active = true;
                }
                if (cameraX + 240 >= enemies[j].chaseX)
                  enemies[j].chasing = true;
                break;
              case 1:
              case 2:
                if (cameraX + 240 >= enemies[j].chaseX) {
                  enemies[j].active = true;

                  enemies[j].chasing = true;
                }
                break;
              default:
                break;
            }

          } else {
            int screenX = enemies[j].x - (enemies[j].hitWidth >> 1) - cameraX;

            if (GameLoader.isOnScreen(screenX, enemies[j].y, enemies[j].hitWidth, enemies[j].hitHeight)) {
              enemies[j].active = true;
            } else {
              enemies[j].active = false;
            }

            chasingCount++;
          }
          // Enemies that are neither visible nor chasing are not updated at all.
          if (enemies[j].active || enemies[j].chasing) {
            enemies[j].actionUpdate();
          }
        }
      }

      // With no chaser, the bounds reset to one screen behind the camera and the world's end. The
      // first unused wave x in sceneInfo[1] reached by the right edge then locks the camera to one
      // screen either side. Example: at cameraX 500 the lock is 260-740, so the camera can go back
      // but not forward. The lock lasts while any enemy chases, since the bounds are only
      // rewritten when chasingCount is zero.
      if (chasingCount == 0) {
        minCameraX = cameraX - 240;
        if (minCameraX < 0)
          minCameraX = 0;
        maxCameraX = worldWidth;
        if (waveIndex < GameLoader.sceneInfo[1].length) {
          for (int k = waveIndex; k < GameLoader.sceneInfo[1].length; k++) {
            if (cameraX + 240 >= GameLoader.sceneInfo[1][k]) {
              minCameraX = cameraX - 240;
              if (minCameraX < 0) {
                minCameraX = 0;
              }

              maxCameraX = cameraX + 240;
              if (maxCameraX > worldWidth)
                maxCameraX = worldWidth;
              waveIndex++;
              break;
            }
          }
        } else if ((stage == 8) || (stage == 14)) {
          setScene(4, 12, -1);
        }
        // The go sign shows while the camera is free, has not reached the world's end and waves
        // remain.
        if ((cameraX + 240 != worldWidth) && (waveIndex < GameLoader.sceneInfo[1].length)) {
          showGoSign = true;
        } else
          showGoSign = false;
      } else {
        showGoSign = false;
      }
      updateObjects();

      // storyTriggers[stage] is a flat list of triples (player x, story group, end mode); a
      // single-entry list means no triggers. The next unused triple fires when the player reaches
      // its x and storyIndex moves past it, so each fires once. Example: with triples at x 300 and
      // 900, passing 300 fires the first and the check then waits for 900.
      if ((GameConfig.storyTriggers[stage].length > 1) && (storyIndex < GameConfig.storyTriggers[stage].length / 3) &&
              (player.x >= GameConfig.storyTriggers[stage][(storyIndex * 3)])) {
        System.out.println("\u89e6\u53d1\u5267\u60c5");
        storyGroup = ((byte)GameConfig.storyTriggers[stage][(storyIndex * 3 + 1)]);
        storyEndMode = ((byte)GameConfig.storyTriggers[stage][(storyIndex * 3 + 2)]);
        storyPage = 0;
        storyText = GameLoader.splitPipe(GameConfig.storyTexts[storyGroup][storyPage]);

        // A monster held in player states 15 or 16 is released with stage 2 before the player
        // stands and the scripted walk of playState 6 begins.
        if ((player.state == 16) || (player.state == 15)) {
          monster[player.playerIndex].setStage(2);
        }
        player.setAction(0);
        storyStartX = player.x;
        setScene(4, 1, 6);

        storyIndex++;
      }
      // The shake advances only inside updateGame, so it pauses with the game.
      if (shaking) {
        updateShake();
      }

      // Saved after every update so particle drift and the far background see one frame's camera
      // movement.
      lastCameraX = cameraX;
    } catch (Exception e) {
      System.out.println("gameUpdate: " + e);
    }
  }

  /**
   * Ends the fight at once: every live enemy is forced to chase with hp 0 into action 8, the frame
   * period slows to 250 ms, and playState 1 waits for the result. playState 1 sets 40 ms again
   * when an enemy reaches state 9.
   */
  public static final void clearEnemies() {
    for (int i = 0; i < enemies.length; i++)
      if (enemies[i].state != -1) {
        enemies[i].chasing = true;
        enemies[i].hp = 0;

        enemies[i].setAction(8);
      }
    framePeriod = 250;
    setScene(4, 1, 1);
  }

  /**
   * sceneInfo[2] holds 6-short records: type, x, then setup and animation arguments. A record
   * spawns once its left edge (x minus half the monsterData width) reaches the screen's right edge
   * and a slot is free; otherwise it is tried again next frame. monsterSpawnIndex rises by one per
   * spawn.
   */
  private static final void spawnMonsters() {
    int count = GameLoader.sceneInfo[2].length / 6;
    if (monsterSpawnIndex < count) {
      for (int j = monsterSpawnIndex; j < count; j++) {
        short spawnX = GameLoader.sceneInfo[2][(j * 6 + 1)];
        byte type = (byte)GameLoader.sceneInfo[2][(j * 6)];
        // monsterData holds 10 shorts per type: 0 the width used here and in setup, 1 the height,
        // 4 a setup value, and 2, 3 and 9 go to initAnimation. Example: type 3 reads entries 30 to
        // 39.
        short width = GameConfig.monsterData[(type * 10)];
        byte slot;

        if (spawnX - (width >> 1) <= cameraX + 240 && (slot = findFreeSlot(monster)) != -1) {
          monster[slot].setup(slot,
                  spawnX,
                  0,
                  GameLoader.sceneInfo[2][(j * 6 + 2)],

                  width,
                  GameConfig.monsterData[(type * 10 + 1)],

                  GameConfig.monsterData[(type * 10 + 4)],
                  type,
                  (byte)GameLoader.sceneInfo[2][(j * 6 + 4)]);

          monster[slot].initAnimation(GameLoader.sceneInfo[2][(j * 6 + 5)],
                  (byte)GameLoader.sceneInfo[2][(j * 6 + 3)],

                  GameConfig.monsterData[(type * 10 + 2)],
                  GameConfig.monsterData[(type * 10 + 3)],

                  GameConfig.monsterData[(type * 10 + 9)]);

          monsterSpawnIndex++;
        }
      }
    }
  }

  /**
   * sceneInfo[3] holds 5-short records: type, x, two position values and a byte argument. A trap
   * spawns once its left edge reaches the screen's right edge and a slot is free, always with
   * animation 5 and argument 0.
   */
  private static final void spawnTraps() {
    int count = GameLoader.sceneInfo[3].length / 5;
    if (trapSpawnIndex < count) {
      for (int j = trapSpawnIndex; j < count; j++) {
        short type = GameLoader.sceneInfo[3][(j * 5)];
        short spawnX = GameLoader.sceneInfo[3][(j * 5 + 1)];
        short width = GameConfig.monsterData[(type * 10)];
        byte slot;

        if (spawnX - (width >> 1) <= cameraX + 240 && (slot = findFreeSlot(trap)) != -1) {
          trap[slot].setup(slot, spawnX, GameLoader.sceneInfo[3][(j * 5 + 2)], GameLoader.sceneInfo[3][(j * 5 + 3)],
                  width, GameConfig.monsterData[(type * 10 + 1)], GameConfig.monsterData[(type * 10 + 4)],
                  (byte)type, (byte)GameLoader.sceneInfo[3][(j * 5 + 4)]);

          trap[slot].initAnimation(5, (byte)0, GameConfig.monsterData[(type * 10 + 2)],
                  GameConfig.monsterData[(type * 10 + 3)], GameConfig.monsterData[(type * 10 + 9)]);

          trapSpawnIndex++;
        }
      }
    }
  }

  /**
   * Tests whether the object's box, moved by dx and dy, fits between left and right and keeps
   * elevation within 0 to groundMid. Example: x 100, hitWidth 20, dx 4 gives a left edge of 94,
   * which must be at least left and reach at most right at 114.
   */
  public static final boolean isInBounds(int dx, int dy, int left, int right, Sprite object) {
    int objectX = object.x - (object.hitWidth >> 1) + dx;
    int objectY = object.elevation + dy;
    if (objectX >= left && objectX + object.hitWidth <= right && objectY >= 0 && objectY <= groundMid) {
      return true;
    }
    return false;
  }

  /**
   * Hits every chasing, hittable enemy within 15 elevation whose hit box overlaps the player's
   * attack box. Each hit deals damage, records lastHitEnemy, tells the player, and spawns a type 0
   * effect and a hit mark. Returns true if anything was hit; an exception is logged and also
   * reported as true.
   */
  public static final boolean actorCollideWithEnemy(int[] damage, boolean showSpark) {
    try {
      int hits = 0;
      for (byte i = 0; i < enemies.length; i++)
        if (enemies[i].chasing && enemies[i].isActive() &&
                (Math.abs(player.elevation - enemies[i].elevation) <= 15) &&

                GameLoader.rectsCollide(player.getAttackBox(GameConfig.attackBox), enemies[i].getHitBox(0, 0, 0))) {

          enemies[i].takeHit(damage, player.x);

          lastHitEnemy = i;

          player.onEnemyHit();
          spawnEffect(enemies[i].x, -50,
                  enemies[i].elevation, player.facing, 0, 0);

          // Player states 11 to 13 get hit mark type 4; any other state gets type 1.
          switch (player.state) {
            case 11:
            case 12:
            case 13:
              spawnEffect(enemies[i].x, -75,
                      enemies[i].elevation, (byte)0, 4, 0);

              break;
            default:
              spawnEffect(enemies[i].x, -75,
                      enemies[i].elevation, (byte)0, 1, 0);
              break;
          }

          hits++;
        }
      // One spark in front of the player, offset by attackOffsets for its facing, marks a
      // successful swing when showSpark is set.
      if (hits > 0) {
        if (showSpark) {
          spawnEffect(player.x + GameConfig.attackOffsets[player.facing], -80,
                  player.elevation, (byte)0, 5, 0);
        }
        return true;
      }
      return false;
    } catch (Exception e) {
      System.out.println("actorCollideWithEnemy:" + e);
    }
    return true;
  }

  /**
   * Applies an attack by monster slot monsterIndex through hitBox. Unlike the player's attack it
   * tests visible (active) enemies instead of chasing ones, and every enemy it hits starts
   * chasing.
   */
  public static final boolean attackEnemies(int[] hitBox, int monsterIndex)
  {
    int hits = 0;
    for (byte i = 0; i < enemies.length; i++)
      if (enemies[i].active && enemies[i].isActive() &&
              (Math.abs(monster[monsterIndex].elevation - enemies[i].elevation) <= 15) &&

              GameLoader.rectsCollide(hitBox, enemies[i].getHitBox(0, 0, 0))) {

        // The damage array passed to takeHit is whatever getHitBox(2) returns for that monster.
        enemies[i].takeHit(monster[monsterIndex].getHitBox(2), monster[monsterIndex].x);

        lastHitEnemy = i;

        player.onEnemyHit();

        // Each hit restarts the screen shake.
        startShake();

        spawnEffect(enemies[i].x, -50,
                enemies[i].elevation, monster[monsterIndex].facing, 0, 0);

        hits++;
        if (!enemies[i].chasing) {
          enemies[i].chasing = true;
        }
      }
    if (hits > 0) {
      if (vibrateOn)
        GameMIDlet.display.vibrate(200);
      return true;
    }
    return false;
  }

  /**
   * Tests enemy index's attack rectangle, sized by enemyAttackRanges for its type, against the
   * player's hit box within 15 elevation. On a hit the player takes damage and a spark spawns;
   * errors are logged and treated as a miss.
   */
  public static final boolean enemyAttackActor(byte index, int[] damage)
  {
    try {
      if ((Math.abs(player.elevation - enemies[index].elevation) > 15) ||
              !player.isActive() ||
              !GameLoader.rectsCollide(enemies[index].getAttackRect(GameConfig.enemyAttackRanges[enemies[index].type]), player.getHitBox(0, 0, 0))) {
        return false;
      }

      player.onHit(damage, enemies[index].x);

      spawnEffect(player.x, -50, player.elevation, enemies[index].facing, 0, 0);

      return true;
    }
    catch (Exception e) {
      System.out.println("enemyAttackActor:" + e);
    }
    return false;
  }

  /**
   * Only the first prop in state 0 that is visible, within 7 elevation and overlapping the
   * player's hit box receives onAttacked; the search stops there.
   */
  public static final boolean actorAttackProp() {
    try {
      for (int i = 0; i < props.length; i++) {
        if ((props[i].state != -1) && props[i].active &&

                (props[i].state == 0) &&

                (Math.abs(player.elevation - props[i].elevation) <= 7) &&
                GameLoader.rectsCollide(props[i].getHitBox(0), player.getHitBox(0, 0, 0)))
        {

          props[i].onAttacked();

          return true;
        }
      }
      return false;
    } catch (Exception e) {
      System.out.println("actorAttackProp: " + e);
    }
    return false;
  }

  /**
   * With grab set, looks for one monster to pick up; otherwise hits every monster that can be
   * struck. Returns whether anything happened.
   */
  public static final boolean actorTouchMonsters(boolean grab) {
    int hits = 0;
    for (int i = 0; i < monster.length; i++)
      if (monster[i].active) {
        if (grab) {
          // Grab needs an animType 4 monster in state 0 or 1 overlapping the player's box moved
          // one moveStep ahead. The first match is attached: the player takes action 14, records
          // the slot, and the monster goes to stage 4 at the player's position and facing.
          if ((monster[i].animType == 4) &&
                  ((monster[i].state == 0) || (monster[i].state == 1)) &&
                  (((player.facing == 0) &&
                    GameLoader.rectsCollide(player.getHitBox(2, player.moveStep, 0), monster[i].getHitBox(1)))
                  || ((player.facing == 1) &&
                    GameLoader.rectsCollide(player.getHitBox(2, -player.moveStep, 0), monster[i].getHitBox(1)))))
          {
            player.setAction(14);
            player.playerIndex = ((byte)i);
            monster[i].setStage(4);
            monster[i].advanceFrame();
            monster[i].elevation = player.elevation;
            monster[i].x = player.x;
            monster[i].facing = monster[i].flipFlag = player.facing;
            return true;
          }
        } else if ((((monster[i].animType == 3) && ((monster[i].state == 0) || (monster[i].state == 1)))

                || (((monster[i].animType == 6) || (monster[i].animType == 7)) && (monster[i].state == 0)))
                && (Math.abs(player.elevation - monster[i].elevation) <= 15)
                && GameLoader.rectsCollide(monster[i].getHitBox(0), player.getAttackBox(GameConfig.attackBox)))
        {
          // Strikes reach animType 3 in state 0 or 1, or animType 6 or 7 in state 0, within 15
          // elevation and overlapping the attack box; every match is hit.
          hits++;

          monster[i].onAttacked();

          spawnEffect(monster[i].x, -50,
                  monster[i].elevation, player.facing, 0, 0);
        }
      }
    if (hits > 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns false when box overlaps any visible monster in state 0 or 1, true otherwise.
   */
  public static final boolean isFreeOfMonsters(int[] box) {
    for (int i = 0; i < monster.length; i++) {
      if (((monster[i].state == 0) || (monster[i].state == 1)) && monster[i].active &&

              GameLoader.rectsCollide(box, monster[i].getHitBox(1)))
        return false;
    }
    return true;
  }

  /**
   * Exits work only while no enemy is chasing. sceneInfo[5] holds 8-short records: 4 area values,
   * then the target stage. loadMode 1 carries hp and heat over.
   */
  public static final boolean actorHitTrigger(int dx, int dy) {
    int[] area = new int[4];

    if ((GameLoader.sceneInfo[5].length > 1) && (chasingCount == 0)) {
      for (int i = 0; i < GameLoader.sceneInfo[5].length / 8; i++) {
        for (int j = 0; j < 4; j++)
          area[j] = GameLoader.sceneInfo[5][((i << 3) + j)];
        if (GameLoader.rectsCollide(player.getHitBox(1, dx, dy), area)) {
          // Switches to the target stage with loadMode 1, so the new level keeps the player's hp
          // and heat.
          stage = ((byte)GameLoader.sceneInfo[5][((i << 3) + 4)]);
          loadMode = 1;
          setScene(4, 0, -1);
          return true;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Checks bullet index against the player within 15 elevation. The box comes from
   * bulletHitBoxes[type], 4 ints per hits frame, turned into world coordinates for the bullet's
   * facing.
   */
  public static final void bulletHitsHero(byte index, int[] damage) {
    if ((Math.abs(player.elevation - bullets[index].elevation) <= 15) &&
            player.isActive())
    {
      Bullet bullet = bullets[index];
      int[] box = new int[4];
      for (int i = 0; i < 4; i++) {
        box[i] = GameLoader.bulletHitBoxes[bullet.type][(bullet.hits << 2) + i];
      }

      // Facing 1 mirrors the box around bullet.x. Example: offset 10, width 20, x 100 gives a left
      // edge of 110 for facing 0 and 70 for facing 1.
      if (bullet.facing == 0)
        box[0] += bullet.x;
      else {
        box[0] = bullet.x - box[0] - box[2];
      }
      box[1] += bullet.elevation;

      if (GameLoader.rectsCollide(box, player.getHitBox(0, 0, 0))) {

        player.onHit(damage, bullets[index].x);

        spawnEffect(player.x, -50, player.elevation, player.facing, 0, 0);

        // Type 4 bullets vanish on their first hit; other types keep flying.
        if (bullets[index].type == 4) {
          bullets[index].state = -1;
          bullets[index].active = false;
          return;
        }
      }
      return;
    }
  }

  /**
   * The curtain of gameState 4 grows from 0 because sceneCounter is reset here.
   */
  public static final void gameOver() {
    setScene(4, 4, -1);

    sceneCounter = 0;
  }

  /**
   * Returns the lowest slot whose state is -1, or -1 when the pool is full; the byte result covers
   * pools of up to 127 slots.
   */
  private static byte findFreeSlot(Sprite[] sprites)
  {
    for (byte slot = 0; slot < sprites.length; slot++)
      if (sprites[slot].state == -1) {
        return slot;
      }
    return -1;
  }

  /**
   * Same search as findFreeSlot for particles, using phase -1 as free.
   */
  private static byte findFreeParticle()
  {
    for (byte slot = 0; slot < particles.length; slot++)
      if (particles[slot].phase == -1)
        return slot;
    return -1;
  }

  /**
   * propData holds 4 shorts per type: 0 the animation, 2 the width, 3 the height. The prop is
   * active at once; with a full pool nothing spawns.
   */
  public static final void spawnProp(byte type, int spawnX, int elevation) {
    byte slot;
    if ((slot = findFreeSlot(props)) != -1) {
      props[slot].setup(slot, spawnX, 0, elevation, GameConfig.propData[(type << 2) + 2],
              GameConfig.propData[(type << 2) + 3], 0, type, (byte)0);
      props[slot].initAnimation(GameConfig.propData[type << 2], (byte)-1,
              GameConfig.propData[(type << 2) + 2], GameConfig.propData[(type << 2) + 3], 3);
      props[slot].active = true;
    }
  }

  /**
   * Drop positions: x is cameraX plus a multiple of 5 in 0-235, and elevation a multiple of 5 below
   * groundMid. Mode 1 drops a fixed set of four props.
   */
  private static void spawnBonusProps(int mode) {
    if (mode == 0) {
      // pairs of (chance threshold, prop type)
      byte[] chances = { 50, 4, 90, 3, 95, 5, 96, 6, 97, 1, 98, 8, 99, 7 };
      // Fifteen rolls of 0-99; each drops exactly one prop since the last threshold is 99, though
      // spawnProp drops any beyond the free slots.
      for (int i = 0; i < 15; i++) {
        int roll = Math.abs(GameLoader.nextRandom()) % 100;

        // Thresholds are checked in order, so the first one at or above the roll wins. Example:
        // roll 93 passes 50 and 90 and stops at 95, dropping type 5; rolls 0-50 give type 4 and
        // 51-90 type 3.
        for (int j = 0; j < chances.length >> 1; j++)
          if (roll <= chances[(j << 1)]) {
            spawnProp(chances[((j << 1) + 1)],
                    cameraX + Math.abs(GameLoader.nextRandom()) % 48 * 5,

                    Math.abs(GameLoader.nextRandom()) % (groundMid / 5) * 5);
            break;
          }
      }
      return;
    }
    // Mode 1 drops two type 6 props and one each of types 10 and 11.
    byte[] types = { 6, 6, 10, 11 };
    for (int i = 0; i < types.length; i++)
      spawnProp(types[i], cameraX + Math.abs(GameLoader.nextRandom()) % 48 * 5, Math.abs(GameLoader.nextRandom()) % (groundMid / 5) * 5);
  }

  /**
   * Mode 0 tries five particles: about half start above the view (y = -height) at an x rounded to
   * 10, and the rest at the right edge (cameraX + 239). Mode 1 places one above the view.
   */
  private static void spawnParticles(int mode) {
    switch (mode) {
      case 0:
        for (int m = 0; m < 5; m++) {
          byte slot;
          if ((slot = findFreeParticle()) != -1) {
            if (Math.abs(GameLoader.nextRandom()) % 100 > 50) {
              // Heights are rounded down to multiples of 5. Example: a roll of 143 becomes 140, so
              // the particle starts at y -140.
              int height = Math.abs(GameLoader.nextRandom()) % groundMin / 5 * 5;

              particles[slot].init(cameraX + Math.abs(GameLoader.nextRandom()) % 240 / 10 * 10, -height, height,
                      mode);
            }
            else {
              particles[slot].init(cameraX + 240 - 1, Math.abs(GameLoader.nextRandom()) % groundMin / 10 * 10,
                      Math.abs(GameLoader.nextRandom()) % groundMax / 5 * 5, mode);
            }
          }
        }
        return;
      case 1: {
        byte slot;
        if ((slot = findFreeParticle()) != -1) {
          int height = Math.abs(GameLoader.nextRandom()) % groundMax / 5 * 5;

          particles[slot].init(cameraX + Math.abs(GameLoader.nextRandom()) % 240 / 10 * 10, -height, height,
                  mode);
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Places an effect in the first free slot; when all ten are taken the effect is dropped.
   */
  public static final void spawnEffect(int spawnX, int spawnY, int elevation, byte facing, int type, int value) {
    byte slot;
    if ((slot = findFreeSlot(effects)) != -1) {
      effects[slot].setup(slot, spawnX, spawnY, elevation, 0, 0, 0, (byte)type, (byte)0);

      Sprite effect = effects[slot];
      // Type 0 faces opposite to the given facing; other types take it as given.
      if (effect.type == 0) {
        if (facing == 0)
          effect.facing = 1;
        else
          effect.facing = 0;
      }
      else
        effect.facing = facing;

      effect.state = 0;

      // value is kept in spare; type 6 draws it as a number.
      effect.spare = value;
      effect.active = true;
    }
  }

  /**
   * bulletData holds 4 shorts per type: width, height, and a step kept in speedX, positive
   * for facing 0 and negated for facing 1. With the pool full the bullet is dropped.
   */
  public static final void spawnBullet(int spawnX, int spawnY, int elevation, byte facing, byte type)
  {
    byte slot;
    if ((slot = findFreeSlot(bullets)) != -1) {
      bullets[slot].setup(slot, spawnX, spawnY, elevation,

              GameConfig.bulletData[(type << 2)],
              GameConfig.bulletData[(type << 2) + 1], 0,

              type, (byte)0);

      Bullet bullet = bullets[slot];
      bullet.facing = facing;
      bullet.state = 1;
      bullet.hits = 0;
      bullet.active = true;
      if (bullet.facing == 0) {
        bullet.speedX = (byte)GameConfig.bulletData[(bullet.type << 2) + 2];
        return;
      }
      bullet.speedX = (byte)(-GameConfig.bulletData[(bullet.type << 2) + 2]);
    }
  }

  /**
   * Draws one layer chosen by part: 0 far background, 1 tile map, 3 scrolling layer, 4
   * depth-sorted actors, 5 go sign, 6 tile flash, 7 particles, 9 cut-in, 10 message banner, 11
   * exit marker, 12 fade overlay, 13 intro text, 14 tutorial arrows. Exceptions are logged with
   * the part number.
   */
  private final void drawScene(Graphics g, int part)
  {
    int bgOffsetY = 0;
    try {
      switch (part) {
        case 0: {
          switch (stage) {
            case 0:
              // Stage 0 first fills a band from y 84 to 144 with a solid colour under the far
              // background.
              g.setClip(0, 84, 240, 60);

              g.setColor(9537445);

              g.fillRect(0, 84, 240, 60);

              break;
            default:
              break;
          }
          int delta;
          // The far background moves one step each time the camera has gone more than 4 px from
          // farBgCameraX, so it lags behind the tile layer.
          if ((delta = cameraX - farBgCameraX) > 4) {
            farBgX++;
            farBgCameraX = cameraX;
          } else if (delta < -4) {
            farBgX--;
            farBgCameraX = cameraX;
          }

          int width = GameLoader.stageImage.getWidth();

          // Two extra copies cover both partial images at the edges. Example: a 100 px image gives
          // 4 copies.
          int count = 240 / width + 2;
          // Java's % keeps the sign of a negative farBgX, so a negative remainder is treated as 0.
          int offset = farBgX % width < 0 ? 0 : farBgX % width;

          // A copy starting left of the screen is drawn from its visible part at x 0; a copy
          // starting on screen is drawn at its x, clipped to the right edge.
          for (int i = 0; i < count; i++) {
            int drawX;
            if ((drawX = i * width - offset) < 240) {
              if (drawX <= 0) {
                GameLoader.drawClippedImage(g, 0, 0, -drawX, 0, width + drawX,
                        GameLoader.stageImage.getHeight(), GameLoader.stageImage);

              }
              else if (drawX > 0)
              {
                GameLoader.drawClippedImage(g, drawX, 0, 0, 0, 240 - drawX,
                        GameLoader.stageImage.getHeight(), GameLoader.stageImage);
              }

            }

          }

          return;
        }
        case 1: {
          // Visible columns run from cameraX / 16 to the column of the right edge, rounded up.
          // Example: cameraX 100 gives 6 to 22, since 340 / 16 is 21 remainder 4.
          int firstCol;
          if ((firstCol = cameraX >> 4) < 0)
            firstCol = 0;
          int lastCol;
          if ((lastCol = (cameraX + 240) % 16 != 0 ? (cameraX + 240 >> 4) + 1 :
                  cameraX + 240 >> 4) > mapCols - 1)
          {
            lastCol = mapCols - 1;
          }
          int lastRow = mapRows - 1;
          g.setClip(0, 0, 240, 320);

          int row = -1;
          while (++row <= lastRow) {
            int drawY = toScreenY(row << 4);

            int col = firstCol - 1;
            while (++col <= lastCol) {
              int drawX = (col << 4) - cameraX;

              int tile;
              // Tile value 0 is empty. Values between -300 and 300 hold an image index plus 1, so
              // 1 draws mapTiles[0] and values below 1 draw nothing. Anchor 20 places tiles by
              // their top-left corner.
              if ((tile = GameLoader.mapHeader[(row * mapCols + col)]) != 0) {
                if ((tile > -300) && (tile < 300)) {
                  if (--tile >= 0) {
                    g.drawImage(GameLoader.mapTiles[tile], drawX, drawY, 20);
                  }
                  continue;
                }

                // Values 300 to 499 select mapBlocks[value - 300], a stack of tile indices plus 1
                // drawn in order in the same cell; larger or smaller values draw nothing.
                if ((tile >= 300) && (tile < 500)) {
                  int layer = tile - 300;
                  int length = GameLoader.mapBlocks[layer].length;
                  for (int i = 0; i < length; i++) {
                    int image;
                    if ((image = GameLoader.mapBlocks[layer][i] - 1) >= 0)
                      g.drawImage(GameLoader.mapTiles[image], drawX, drawY, 20);
                  }
                }
              }
            }
          }
          return;
        }
        case 2:
          return;
        case 3: {
          // Unlike part 0, this layer ignores the camera and scrolls by bgScrollX alone.
          int width = GameLoader.stageImage.getWidth();
          int count = (bgScrollX + 240) / width + 1;
          int offset = bgScrollX % width < 0 ? 0 : bgScrollX % width;
          switch (stage) {
            case 10:
              // Stage 10 draws this layer 80 px lower.
              bgOffsetY = 80;
              break;
            default:
              break;
          }
          for (int i = 0; i < count; i++) {
            int drawX;
            if ((drawX = i * width - offset) < 240) {
              if (drawX <= 0) {
                GameLoader.drawClippedImage(g, 0, bgOffsetY, -drawX, 0, width + drawX,
                        GameLoader.stageImage.getHeight(), GameLoader.stageImage);

              }
              else if (drawX > 0)
              {
                GameLoader.drawClippedImage(g, drawX, bgOffsetY, 0, 0, 240 - drawX,
                        GameLoader.stageImage.getHeight(), GameLoader.stageImage);
              }

            }

          }

          // Advances 20 px per paint and subtracts the width on wrap. Example: width 100 and
          // bgScrollX 90 give 110, then 10.
          if ((bgScrollX += 20) >= width) {
            bgScrollX -= width;
            return;
          }
          break;
        }
        case 4: {
          int count = 0;
          // The player is always item 0 when visible; during the cut-in only the player is
          // collected.
          if (player.active) {
            addDrawItem(0, 0, 0, player.elevation);

            count++;
          }
          if (!specialAnim) {
            for (int i = 0; i < enemies.length; i++)
              if (enemies[i].active) {
                addDrawItem(count, i, 1, enemies[i].elevation);

                count++;
              }
            for (int i = 0; i < props.length; i++)
              if (props[i].active) {
                addDrawItem(count, i, 2, props[i].elevation);

                count++;
              }
            for (int i = 0; i < monster.length; i++)
              if (monster[i].active) {
                addDrawItem(count, i, 3, monster[i].elevation);

                count++;
              }
            for (int i = 0; i < effects.length; i++)
              if (effects[i].active) {
                addDrawItem(count, i, 4, effects[i].elevation);

                count++;
              }
            for (int i = 0; i < bullets.length; i++)
              if (bullets[i].active) {
                addDrawItem(count, i, 5, bullets[i].elevation);

                count++;
              }
            for (int i = 0; i < trap.length; i++)
              if (trap[i].active) {
                addDrawItem(count, i, 6, trap[i].elevation);

                count++;
              }
          }
          int total = count;

          // sort draw items by depth
          while (--count > 0) {
            for (int i = 0; i < count; i++) {
              // Only strictly greater depths swap, so equal elevations keep collection order:
              // player, enemies, props, monsters, effects, bullets, traps. Lower elevation is
              // drawn first and higher elevation over it.
              if (drawDepths[i] > drawDepths[(i + 1)]) {
                int depth = drawDepths[(i + 1)];

                drawDepths[(i + 1)] = drawDepths[i];

                drawDepths[i] = depth;

                int kind = drawKinds[(i + 1)];

                drawKinds[(i + 1)] = drawKinds[i];

                drawKinds[i] = kind;

                int index = drawSlots[(i + 1)];

                drawSlots[(i + 1)] = drawSlots[i];

                drawSlots[i] = index;
              }
            }
          }

          for (int i = 0; i < total; i++)
            switch (drawKinds[i]) {
              case 0:
                player.drawSprite(g);

                break;
              case 1: {
                Enemy enemy = enemies[drawSlots[i]];
                try {
                  enemy.drawShadow(g);
                  // The shadow is drawn even when frameValue is -1 hides the body.
                  if (enemy.frameValue != -1) {
                    int drawX = enemy.x - cameraX;
                    // Screen y is the elevation plus the sprite's own y offset plus groundMin,
                    // then shifted by toScreenY.
                    int drawY = toScreenY(enemy.elevation + enemy.y + groundMin);

                    GameLoader.drawEnemySprite(g,
                            enemy.facing,
                            drawX,
                            drawY,
                            enemy.animBase + enemy.frameValue,
                            enemy.coordBase,
                            enemy.imageSlot);
                  }
                  break;
                } catch (Exception e) {
                  System.out.println("enemy.paint: " + e);
                  break;
                }
              }
              case 2:
                props[drawSlots[i]].drawSprite(g);

                break;
              case 3:
                monster[drawSlots[i]].drawSprite(g);

                break;
              case 4: {
                Sprite effect = effects[drawSlots[i]];
                int drawX = effect.x - cameraX;
                int drawY = toScreenY(effect.elevation + effect.y + groundMin);

                if (effect.frameValue != -1) {
                  // Type 0 uses effect part lists, types 1 to 5 hit-mark part lists, and type 6 an
                  // icon with the number in spare.
                  switch (effect.type)
                  {
                    case 0:
                      GameLoader.drawPartList(g, effect.facing, drawX, drawY,
                              GameLoader.effectRects,
                              GameLoader.effectParts[effect.frameValue], 0);

                      break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                      GameLoader.drawPartList(g, effect.facing, drawX, drawY,
                              GameLoader.hitMarkRects, GameLoader.hitMarkParts[effect.frameValue], 4);

                      break;
                    case 6:
                      GameLoader.drawClippedImage(g, drawX - 10, drawY, 60, 157, 7, 7,
                              GameLoader.headImages[0]);

                      GameLoader.drawNumber(g, effect.spare, drawX, drawY, 1, 1);

                      break;
                    default:
                      break;
                  }
                }
                break;
              }
              case 5: {
                Sprite bullet = bullets[drawSlots[i]];
                try {
                  int drawX = bullet.x - cameraX;
                  int drawY = toScreenY(bullet.elevation + bullet.y + groundMin);

                  if (bullet.frameValue != -1)
                  {
                    GameLoader.drawPartList(g, bullet.facing, drawX, drawY,
                            GameLoader.bulletRects,
                            GameLoader.bulletParts[bullet.type][bullet.frameValue], 0);
                  }
                  break;
                } catch (Exception e) {
                  System.out.println("bullet paint: " + bullet.frameValue + e);
                  break;
                }
              }
              case 6:
                trap[drawSlots[i]].drawSprite(g);
                break;
              default:
                break;
            }
          return;
        }
        case 5:
          // The sign shows for ticks 0-31, jumping between offsets 8 and 0 every 4 ticks, then
          // stays hidden until tick 150; the cycle repeats every 151 paints.
          if (goSignTick < 32) {
            GameLoader.drawClippedImage(g, 185 - goSignOffset, 145, 0, 151, 53, 29,
                    GameLoader.headImages[0]);

          }

          switch (goSignTick) {
            case 0:
            case 8:
            case 16:
            case 24:
              goSignOffset = 8;
              break;
            case 4:
            case 12:
            case 20:
            case 28:
              goSignOffset = 0;
              break;
            case 150:
              goSignTick = -1;
              break;
            default:
              break;
          }
          goSignTick++;

          return;
        case 6:
          g.setClip(0, 0, 240, 320);
          // Covers the 240x320 screen with 16 px tiles: sheet 2 when sceneryTick is 100, sheet 3 at
          // 101, which also resets the counter.
          switch (sceneryTick) {
            case 100:
              for (int i = 0; i < 15; i++) {
                for (int j = 0; j < 20; j++)
                  g.drawImage(GameLoader.headImages[2], i << 4, j << 4, 20);
              }
              return;
            case 101:
              for (int i = 0; i < 15; i++)
                for (int j = 0; j < 20; j++)
                  g.drawImage(GameLoader.headImages[3], i << 4, j << 4, 20);
              sceneryTick = 0;
              return;
            default:
              return;
          }
        case 7:
          g.setClip(0, 0, 240, 320);

          // Particles are drawn on top of the whole scene with the clip reset to the full screen.
          for (int i = 0; i < particles.length; i++) {
            if (particles[i].phase != -1) {
              particles[i].render(g);
            }
          }
          return;
        case 8:
          return;
        case 9: {
          // Pairs per cut-in frame: the x of the large image, then the base x of the rows of small
          // images.
          short[] path = { 240, 20, 220, 50, 200, 80, 180, 110, 160, 140, 140, 170, 120, 200, 110, 230, 100,
                  260, 100, 290, 100, 320, 100, 350, 100, 380, 100, 410, 100, 440, 100, 470, 100, 500 };

          // The cut-in clears the screen to black on every paint and advances only through these
          // paints.
          ScreenRenderer.fillClipRect(g, 0, 0, 240, 320, 0);

          switch (specialStep) {
            case 0:
              // Step 0 slides a strip in from the right, 30 px per paint, starting at 240; once
              // the offset reaches 0, step 1 begins on the next paint.
              if (specialOffset < 0)
                specialOffset = 0;
              if (specialOffset == 0) {
                specialStep++;
              }
              for (int i = 0; i < 15; i++) {
                GameLoader.drawClippedImage(g, specialOffset + (i << 4), 146, 87, 144, 16, 10,
                        GameLoader.headImages[0]);

              }

              specialOffset -= 30;

              return;
            // Step 1 draws the two bands once and resets the counter for the path.
            case 1:
              for (int i = 0; i < 15; i++) {
                GameLoader.drawClippedImage(g, i << 4, 125, 87, 116, 16, 27,
                        GameLoader.headImages[0]);

                GameLoader.drawTransformedRegion(g, i << 4, 152, 87, 116, 16, 27, 2,
                        0, GameLoader.headImages[0]);
              }

              specialStep++;
              specialOffset = 0;

              return;
            // Step 2 moves the images along path one pair per paint, 17 paints in all.
            case 2:
              for (int i = 0; i < 15; i++)
              {
                GameLoader.drawClippedImage(g, i << 4, 125, 87, 116, 16, 27,
                        GameLoader.headImages[0]);

                GameLoader.drawTransformedRegion(g, i << 4, 152, 87, 116, 16, 27, 1,
                        0, GameLoader.headImages[0]);
              }

              for (int i = 0; i < 10; i++) {
                GameLoader.drawClippedImage(g, path[((specialOffset << 1) + 1)] - i * 90, 135,
                        0, 0, 31, 13, GameLoader.headImages[1]);

                GameLoader.drawTransformedRegion(g,
                        path[((specialOffset << 1) + 1)] + 31 - i * 90, 135, 0, 0, 31, 13, 0, 1,
                        GameLoader.headImages[1]);

                GameLoader.drawClippedImage(g,
                        path[((specialOffset << 1) + 1)] - 80 - i * 90, 150, 0, 0, 31, 13,
                        GameLoader.headImages[1]);

                GameLoader.drawTransformedRegion(g,
                        path[((specialOffset << 1) + 1)] + 31 - 80 - i * 90, 150, 0,
                        0, 31, 13, 0, 1, GameLoader.headImages[1]);

                GameLoader.drawClippedImage(g,
                        path[((specialOffset << 1) + 1)] - 40 - i * 90, 160, 0, 0, 31,
                        13, GameLoader.headImages[1]);

                GameLoader.drawTransformedRegion(g,
                        path[((specialOffset << 1) + 1)] + 31 - 40 - i * 90, 160, 0,
                        0, 31, 13, 0, 1, GameLoader.headImages[1]);
              }

              GameLoader.drawClippedImage(g, path[(specialOffset << 1)], 136, 0, 116, 87,
                      35, GameLoader.headImages[0]);

              if (++specialOffset >= path.length >> 1) {
                specialStep++;
                specialOffset = 0;
                return;
              }
              break;
            // Step 3 fills the screen white for three paints, then ends the cut-in.
            case 3:
              ScreenRenderer.fillClipRect(g, 0, 0, 240, 320, 16777215);

              if (++specialOffset > 2) {
                specialAnim = false;
                return;
              }
              break;
            default:
              return;
          }

          break;
        }
        case 10:
          // Draws a banner from menuImages[1] in left and right halves with two 1 px rules, then
          // messageText centred at x 120 in red. messageTime drops once per paint, so a message
          // from showMessage lasts 15 paints.
          GameLoader.drawTransformedRegion(g, 10, 108, 0, 2, 110, 23, 0, 0, GameLoader.menuImages[1]);
          GameLoader.drawTransformedRegion(g, 120, 108, 0, 2, 110, 23, 0, 1, GameLoader.menuImages[1]);
          for (int i = 0; i < 2; i++) {
            GameLoader.drawTransformedRegion(g, 0, 109 + i * 20, 8, 26, 120, 1, 0, 0, GameLoader.menuImages[1]);
            GameLoader.drawTransformedRegion(g, 120, 109 + i * 20, 8, 26, 120, 1, 0, 1, GameLoader.menuImages[1]);
          }
          g.setClip(0, 0, 240, 320);
          g.setFont(GameConfig.font);
          g.setColor(16711680);
          g.drawString(messageText, 120, 110, 17);
          messageTime--;
          return;
        case 11: {
          // The exit marker uses the first exit record: x at 5, y at 6, and at 7 its row of
          // exitMarkerFrames. The row's 5 frames advance every third paint while the marker is on
          // screen.
          int drawX = GameLoader.sceneInfo[5][5] - cameraX;

          int drawY = toScreenY(GameLoader.sceneInfo[5][6]);

          if (GameLoader.isOnScreen(drawX, drawY, 25, 25))
          {
            if (++exitMarkerDelay > 2) {
              exitMarkerDelay = 0;

              exitMarkerFrame = GameLoader.exitMarkerFrames[(GameLoader.sceneInfo[5][7] * 5 + exitMarkerStep)];

              if (++exitMarkerStep > 4) {
                exitMarkerStep = 0;
              }

            }

            GameLoader.drawPartList(g, 0, drawX, drawY, GameLoader.exitMarkerRects, GameLoader.exitMarkerParts[exitMarkerFrame], 3);
            return;
          }
          break;
        }
        case 12:
          // Covers the screen with 16 px cells of alphaPixels tinted at fadeAlpha.
          if (fadeAlpha >= 0 && fadeAlpha <= 255) {
            g.setClip(0, 0, 240, 320);
            for (int i = 0; i < 15; i++) {
              for (int j = 0; j < 20; j++) {
                GameLoader.drawTinted(g, GameLoader.alphaPixels, fadeAlpha, i << 4, j << 4, 16, 16);
              }
            }
            return;
          }
          break;
        case 13:
          // Shown while scrollTick is under 22 px per line plus 120; the text is clipped to the
          // lower 120 px of the screen.
          if (scrollTick < GameConfig.stageTexts[GameConfig.flagTable[stage]].length * 22 + 120) {
            g.setClip(0, 200, 240, 120);
            g.setFont(GameConfig.font);
            for (int i = 0; i < GameConfig.stageTexts[GameConfig.flagTable[stage]].length; i++) {
              ScreenRenderer.drawShadowText(g, 0, 15395562, 0, 320 - scrollTick + i * 22, 1,
                      GameConfig.stageTexts[GameConfig.flagTable[stage]][i], 17);
            }
            ScreenRenderer.drawBottomBar(g, 200, 296);
            return;
          }
          break;
        case 14: {
          // Pairs of world x and screen y for tutorial arrows. Each shows until the player passes
          // its x, cycling through 6 frames of its hintArrowFrames row.
          short[] hints = { 166, 230, 306, 280, 495, 250, 758, 210 };

          if (player.x < hints[(hintIndex << 1)]) {
            byte frame = GameLoader.hintArrowFrames[(hintIndex * 6 + hintStep)];

            GameLoader.drawPartList(g, 0,
                    hints[(hintIndex << 1)] - cameraX, hints[((hintIndex << 1) + 1)],
                    GameLoader.hintArrowRects, GameLoader.hintArrowParts[frame], 5);

            if (++hintStep > 5) {
              hintStep = 0;
              return;
            }
            break;
          }
          if (++hintIndex >= hints.length >> 1) {
            showArrowHint = false;
            return;
          }
          break;
        }
        default:
          return;
      }
    }
    catch (Exception e)
    {
      System.out.println("sceneDraw: " + part + " " + e);
    }
  }

  /**
   * Draws a play frame in layer order: far background or black, scrolling layer, tiles, exit
   * marker, actors, HUD, boss bar, go sign, then stage extras.
   */
  private final void drawGame(Graphics g)
  {
    try
    {
      // sceneInfo[4][2] and [4][3] set to -1 turn off the far background and the scrolling layer.
      if (GameLoader.sceneInfo[4][2] != -1) {
        drawScene(g, 0);
      } else {
        ScreenRenderer.fillClipRect(g, 0, 0, 240, 320, 0);
      }

      if (GameLoader.sceneInfo[4][3] != -1) {
        drawScene(g, 3);
      }

      drawScene(g, 1);

      // The exit marker shows only while no enemy chases, matching when actorHitTrigger accepts
      // exits.
      if (chasingCount == 0) {
        drawScene(g, 11);
      }

      drawScene(g, 4);

      player.drawHud(g);

      // The bar follows whichever enemy was hit last, and shows only while it is in state 7 or 8.
      if ((enemies[lastHitEnemy].state == 7) || (enemies[lastHitEnemy].state == 8))
      {
        Enemy boss = enemies[lastHitEnemy];

        GameLoader.drawClippedImage(g, 146, 3, 0, 32, 94, 12, GameLoader.headImages[4]);

        GameLoader.drawClippedImage(g, 215, 15, 69, 44, 25, 7, GameLoader.headImages[4]);

        // The enemy type selects a 16 px wide portrait column: type 5 starts at x 80.
        GameLoader.drawClippedImage(g, 219, 6, boss.type << 4, 0, 16, 12,
                GameLoader.headImages[5]);

        // Scales damage to the 54 px bar. Example: maxHp 200, hp 50 gives 150 * 54 / 200 = 40 px
        // lost, so 14 px remain, drawn from x 194.
        int lost = (boss.maxHp - boss.hp) * 54 / boss.maxHp;

        GameLoader.drawClippedImage(g, lost + 154, 7, lost + 11, 45, 54 - lost, 4,
                GameLoader.headImages[4]);
      }

      // The go sign is hidden outside normal play, for example during the intro or dialogue.
      if (showGoSign && (gameState == 1)) {
        drawScene(g, 5);
      }
      // Stage 0 adds tutorial arrows until they are done; stages 12 and 13 add particles and the
      // tile flash; stage 14 adds particles only.
      switch (stage)
      {
        case 0:
          if (showArrowHint) {
            drawScene(g, 14);
            return;
          }
          break;
        case 12:
        case 13:
          drawScene(g, 7);

          drawScene(g, 6);

          return;
        case 14:
          drawScene(g, 7);
          return;
        default:
          return;
      }
    }
    catch (Exception e)
    {
      System.out.println("gamingDraw: " + e);
    }
  }

  private static void addDrawItem(int index, int slot, int kind, int depth)
  {
    drawKinds[index] = kind;
    drawSlots[index] = slot;
    drawDepths[index] = depth;
  }

  /**
   * The strip starts at x 240, just off the right edge, and slides in over the next paints.
   */
  public static final void startSpecialAnim() {
    specialStep = 0;
    specialOffset = 240;
    specialAnim = true;
  }

  /**
   * The banner always lasts 15 paints of drawScene part 10, counted down there.
   */
  public static final void showMessage(String text, int duration)
  {
    messageText = text;
    messageTime = 15;
  }

  public static final int toScreenX(int worldX) {
    return worldX - cameraX;
  }

  /**
   * Every drawn world y goes through here, so the shake moves the whole scene.
   */
  public static final int toScreenY(int worldY) {
    return worldY + shakeOffset;
  }

  /**
   * Draws the current scene from shared state; all timing-based state changes happen in run,
   * although some drawScene parts and the flicker step counters here.
   */
  public final void paint(Graphics g) {
    if (startupStage < 1) {

      // Until startup completes, every paint shows licenseImage centred on black and passes one
      // more keyImages entry through decodeString, so 20 paints cover all entries.
      if (this.keyIndex < 20) {
        keyImages[this.keyIndex] = decodeString(keyImages[this.keyIndex]);
        this.keyIndex++;
      }
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(16777215);
      if (licenseImage != null) {
        g.drawImage(licenseImage, getWidth() / 2, getHeight() / 2, 3);
      }

      return;
    }
    try {
      switch (scene) {
        case 0:
          g.drawImage(GameLoader.splashImage, 0, 0, 0);

          break;
        case 1:
          // Scene 1 draws a frame from menuCursor; run keeps it for 120 frames.
          ScreenRenderer.drawFrame(g, menuCursor);

          return;
        case 2:
          g.setClip(0, 0, 240, 320);

          g.drawImage(GameLoader.menuImages[0], 0, 0, 20);

          ScreenRenderer.drawBlinkingHint(g);

          return;
        case 3:
          switch (menuState) {
            case 1:
            case 2:
            case 3:
            case 4:
              ScreenRenderer.drawPanel(g, menuState, sceneCounter);
              GameLoader.drawClippedImage(g, 229, 309, 12, 0, 8, 8, GameLoader.menuImages[3]);
              return;
            case 5:
              ScreenRenderer.drawMenuDialog(g, sceneCounter, 2);

              return;
            case 6:
              // While the highlight moves, the current shake pair offsets the header; at rest the
              // header is drawn with zero offsets.
              ScreenRenderer.drawHeaderBar(g, menuCursor, cursorShakeOffsets[(cursorShakeStep << 1)],
                      cursorShakeOffsets[((cursorShakeStep << 1) + 1)], highlightY, false);

              return;
            case 7:
              ScreenRenderer.drawMenuDialog(g, sceneCounter, 3);
              return;
            default:
              ScreenRenderer.drawHeaderBar(g, menuCursor, 0, 0, highlightY, true);
              return;
          }
        case 4:
          switch (gameState)
          {
            case 0:
              // The loading bar width is sceneCounter, between 0 and 240.
              ScreenRenderer.drawProgressBar(g, sceneCounter);

              return;
            case 1:
              switch (playState) {
                case 2:
                  drawGame(g);
                  ScreenRenderer.drawTextLines(g, storyText);
                  return;
                case 4:
                  drawGame(g);
                  drawScene(g, 12);
                  return;
                default:
                  // During the cut-in the world is not drawn; only the cut-in and the player.
                  if (specialAnim) {
                    drawScene(g, 9);
                    player.drawSprite(g);
                    return;
                  }
                  drawGame(g);
                  if (messageTime > 0) {
                    drawScene(g, 10);
                  }
                  // Normal play adds a 12 px icon in the bottom right corner from menuImages[3].
                  GameLoader.drawClippedImage(g, 226, 306, 0, 0, 12, 12, GameLoader.menuImages[3]);
                  return;
              }
            case 2:
              switch (pauseState) {
                case 1:
                  ScreenRenderer.drawPanel(g, 2, sceneCounter);
                  GameLoader.drawClippedImage(g, 229, 309, 12, 0, 8, 8, GameLoader.menuImages[3]);
                  return;
                case 2:
                  ScreenRenderer.drawPanel(g, 3, sceneCounter);
                  GameLoader.drawClippedImage(g, 229, 309, 12, 0, 8, 8, GameLoader.menuImages[3]);
                  return;
                case 3:
                  return;
                default:
                  drawGame(g);
                  ScreenRenderer.drawTabMenu(g, menuCursor);
                  return;
              }
            case 4:
              // Game over keeps the world visible under a black curtain from the top, sceneCounter
              // px tall; the retry dialog appears once it reaches 340.
              if (GameLoader.sceneInfo[4][2] != -1) {
                drawScene(g, 0);
              } else {
                ScreenRenderer.fillClipRect(g, 0, 0, 240, 320, 0);
              }

              drawScene(g, 1);
              drawScene(g, 4);

              ScreenRenderer.fillClipRect(g, 0, 0, 240, sceneCounter, 0);

              player.drawSprite(g);
              player.drawHud(g);

              if (sceneCounter >= 340) {
                ScreenRenderer.drawMenuDialog(g, menuCursor, 1);
              }
              if (stage == 1) {
                drawScene(g, 6);
                drawScene(g, 7);
                return;
              }
              return;
            case 5:
              ScreenRenderer.fillClipRect(g, 0, 0, 240, 320, 0);
              g.drawImage(GameLoader.menuImages[0], 0, 0, 20);
              g.setClip(0, 160, 240, 160);
              g.setFont(GameConfig.font);
              for (int j = 0; j < GameConfig.creditTexts[1].length; j++) {
                g.setColor(5920856);
                g.drawString(GameConfig.creditTexts[1][j], 121, 320 + sceneCounter + j * 22 + 1, 17);

                g.setColor(16777215);
                g.drawString(GameConfig.creditTexts[1][j], 120, 320 + sceneCounter + j * 22, 17);

              }

              ScreenRenderer.drawBottomBar(g, 160, 296);
              // The blinking hint appears once the text has scrolled to its end at -400, when a
              // key can continue.
              if (sceneCounter <= -400) {
                ScreenRenderer.drawBlinkingHint(g);
              }
              drawScene(g, 12);

              break;
            case 8:
              // Stage-clear screen: the title slides in at x sceneCounter and an image at x
              // menuCursor, with a hint once the player is idle.
              ScreenRenderer.fillClipRect(g, 0, 0, 240, 320, 2829099);
              player.drawSprite(g);
              if (player.state == 0)
                ScreenRenderer.drawBlinkingHint(g);
              g.setClip(0, 0, 240, 320);
              g.drawImage(GameLoader.menuImages[2], menuCursor, 69, 20);

              GameLoader.drawClippedImage(g, sceneCounter, 36, 0, 0, 132, 18, GameLoader.menuImages[0]);

              GameLoader.drawClippedImage(g, 107, 225, 72, 18, 26, 15, GameLoader.menuImages[0]);

              GameLoader.drawClippedImage(g, 85, 240, 0, 18, 70, 16, GameLoader.menuImages[0]);

              // Stages 4 and 8 add one badge, 11 and 14 two, and 20 three plus one above; stage is
              // still the cleared stage here.
              switch (stage) {
                case 4:
                case 8:
                  GameLoader.drawClippedImage(g, 88, 242, 112, 19, 20, 12, GameLoader.menuImages[0]);

                  return;
                case 11:
                case 14:
                  for (int i = 0; i < 2; i++) {
                    GameLoader.drawClippedImage(g, 88 + i * 22, 242, 112, 19, 20, 12,
                            GameLoader.menuImages[0]);

                  }
                  return;
                case 20:
                  for (int i = 0; i < 3; i++) {
                    GameLoader.drawClippedImage(g, 88 + i * 22, 242, 112, 19, 20, 12,
                            GameLoader.menuImages[0]);

                  }
                  GameLoader.drawClippedImage(g, 110, 227, 112, 19, 20, 12, GameLoader.menuImages[0]);
                  return;
                default:
                  return;
              }
            case 9:
              ScreenRenderer.fillClipRect(g, 0, 0, 240, 320, 0);
              g.drawImage(GameLoader.menuImages[0], 0, 0, 20);
              // Picks one of flickerTimes at random when no flicker is pending.
              if (!flickerArmed) {
                flickerAt = flickerTimes[Math.abs(GameLoader.nextRandom()) % flickerTimes.length];
                flickerArmed = true;
              }
              if (flickerArmed) {
                // The overlay shows on paints at, at + 1 and at + 3 but not at + 2; after at + 3
                // the count restarts and a new time is chosen.
                if (scrollTick == flickerAt || scrollTick == flickerAt + 1 || scrollTick == flickerAt + 3) {
                  g.drawImage(GameLoader.menuImages[1], 0, 0, 20);
                  if (scrollTick == flickerAt + 3) {
                    scrollTick = 0;
                    flickerArmed = false;
                  }
                }
                scrollTick++;
              }
              g.setClip(0, 160, 240, 160);
              g.setFont(GameConfig.font);
              for (int j = 0; j < GameConfig.creditTexts[0].length; j++) {
                g.setColor(5920856);
                g.drawString(GameConfig.creditTexts[0][j], 121, 320 + sceneCounter + j * 22 + 1, 17);

                g.setColor(16777215);
                g.drawString(GameConfig.creditTexts[0][j], 120, 320 + sceneCounter + j * 22, 17);
              }
              ScreenRenderer.drawBottomBar(g, 160, 296);
              if (sceneCounter <= -700) {
                ScreenRenderer.drawBlinkingHint(g);
              }
              drawScene(g, 12);
              return;
            case 10:
              // The intro draws the panning world under letterbox bars with the scrolling stage
              // text.
              drawGame(g);
              ScreenRenderer.drawLetterbox(g);
              drawScene(g, 13);
              if (introDone) {
                ScreenRenderer.drawBlinkingHint(g);
              }
              drawScene(g, 12);
              return;
            case 11:
              drawGame(g);
              drawScene(g, 12);
              return;
            case 12:
              drawGame(g);
              return;
            default:
              break;
          }
          return;
        case 5:
          return;
        case 6:
          // Scene 6 lasts only while the canvas is hidden, until showNotify restores the scene.
          ScreenRenderer.drawPauseScreen(g);

          return;
        case 7:
          ScreenRenderer.fillClipRect(g, 0, 0, 240, 320, 16777215);

          g.drawImage(GameLoader.iconImages[3], 89, 141, 20);

          return;
        case 8:
          ScreenRenderer.drawSplashScreen(g);

          return;
        case 9:
          break;
        case 10:
          ScreenRenderer.drawMenuDialog(g, menuCursor, 0);
          return;
        default:
          return;
      }
      return;
    }
    catch (Exception e)
    {
      System.out.println("paint: " + scene + " " + e);
    }
  }

  /**
   * Runs first as the startup timer, then as the game loop; the two uses depend on startupStage.
   */
  public final void run()
  {
    if (startupStage < 1) {
      // Time counts only while the canvas is shown. Each step repaints and sleeps up to 64 ms, and
      // always counts a full 64 ms, so the splash lasts 32 shown steps.
      while (splashElapsed < splashDuration) {
        if (isShown()) {
          long start = System.currentTimeMillis();

          updateSplash();

          repaint();
          serviceRepaints();
          int elapsed = (int)(System.currentTimeMillis() - start);
          if (elapsed < splashDelay) {
            try {
              Thread.sleep(splashDelay - elapsed);
            } catch (Exception e) {}
            splashElapsed += (long)splashDelay;
            continue;
          }
          splashElapsed += (long)splashDelay;
        }
      }

      // After the splash, startup is marked complete and the MIDlet's own start runs; this thread
      // then ends.
      markStarted();
      try {
        loadMidletResources();
      } catch (Exception e) {}
      return;
    }
    // Each pass handles input for the current scene, then advances it, then repaints synchronously
    // and sleeps to fill framePeriod ms. An exception in either step is logged and the loop
    // carries on.
    while (scene >= 0) {
      long frameStart = System.currentTimeMillis();
      try
      {
        switch (scene) {
          case 2:
            // Any key on the title opens the menu and starts the music. highlightY 164 is the
            // highlight y of item 0 (164 + item * 22).
            if (keyAction != -1) {
              setScene(3, -1, -1);

              menuCursor = 0;
              if (musicOn) {
                GameLoader.playMusic(GameLoader.musicPlayer);
                GameLoader.setMusicVolume(soundVolume, GameLoader.musicPlayer);
              }
              highlightY = 164;
            }
            keyAction = -1;

            break;
          case 3:
            switch (menuState) {
              case 1:
              case 3:
              case 4:
                // Panels 1, 3 and 4 only move between rows 0 and 1 with wrap; soft key 18 goes
                // back to the main list.
                switch (keyAction) {
                  case 2:
                  case 19:
                    sceneCounter = sceneCounter > 0 ? sceneCounter - 1 : 1;
                    break;
                  case 8:
                  case 20:
                    sceneCounter = sceneCounter < 1 ? sceneCounter + 1 : 0;
                    break;
                  case 18:
                    setScene(3, -1, -1);
                    break;
                  default:
                    break;
                }
                keyAction = -1;
                break;
              case 2:
                switch (keyAction) {
                  case 2:
                  case 19:
                    sceneCounter = sceneCounter > 0 ? sceneCounter - 1 : 1;
                    break;
                  case 4:
                  case 21:
                    // Volume steps down on row 0; at 0 music turns off and the player is closed.
                    if (sceneCounter == 0 && soundVolume > 0) {
                      GameLoader.setMusicVolume(--soundVolume, GameLoader.musicPlayer);

                      if (soundVolume == 0) {
                        musicOn = false;

                        GameLoader.closeMusic(GameLoader.musicPlayer);
                      }
                    }
                    break;
                  case 5:
                  case 16:
                    // Fire on row 1 toggles vibration.
                    if (sceneCounter == 1) {
                      vibrateOn = !vibrateOn;
                    }
                    break;
                  case 6:
                  case 22:
                    if (sceneCounter == 0)
                    {
                      // Raising volume from 0 turns music on again, loading and starting the first
                      // track before the volume rises by one, to at most 10.
                      if (soundVolume == 0) {
                        musicOn = true;

                        loader.loadMusic("back0");
                        GameLoader.playMusic(GameLoader.musicPlayer);
                      }
                      if (soundVolume < 10) {
                        GameLoader.setMusicVolume(++soundVolume, GameLoader.musicPlayer);
                      }
                    }
                    break;
                  case 8:
                  case 20:
                    sceneCounter = sceneCounter < 1 ? sceneCounter + 1 : 0;
                    break;
                  case 18:
                    setScene(3, -1, -1);
                    break;
                  default:
                    break;
                }
                break;
              case 5:
                switch (keyAction) {
                  case 2:
                  case 19:
                    sceneCounter = sceneCounter > 0 ? sceneCounter - 1 : 1;
                    break;
                  case 5:
                  case 16:
                    // Option 0 ends the main loop; other options return to the list.
                    switch (sceneCounter) {
                      case 0:
                        scene = -1;
                        break;
                      default:
                        setScene(3, -1, -1);
                        break;
                    }
                    break;
                  case 8:
                  case 20:
                    sceneCounter = sceneCounter < 1 ? sceneCounter + 1 : 0;
                    break;
                  default:
                    break;
                }
                break;
              case 6:
                // Input is ignored while the highlight animates.
                break;
              case 7:
                switch (keyAction) {
                  case 2:
                  case 19:
                    sceneCounter = sceneCounter > 0 ? sceneCounter - 1 : 1;
                    break;
                  case 5:
                  case 16:
                    // Option 0 discards the save path and starts the opening credits of a new
                    // game; other options return to the list.
                    switch (sceneCounter) {
                      case 0:
                        setScene(4, 9, -1);
                        break;
                      default:
                        setScene(3, -1, -1);
                        break;
                    }
                    break;
                  case 8:
                  case 20:
                    sceneCounter = sceneCounter < 1 ? sceneCounter + 1 : 0;
                    break;
                  default:
                    break;
                }
                break;
              default:
                // Main list of six items with wrap. Item 0 asks for confirmation when a save
                // exists, otherwise starts a new game; item 1 continues a save or opens panel 1;
                // item 5 quits; items 2 to 4 open their panels.
                lastCursor = menuCursor;
                switch (keyAction) {
                  case 2:
                  case 19:
                    cursorUp(0, 5);
                    setScene(3, 6, -1);
                    break;
                  case 5:
                  case 16:
                    switch (menuCursor) {
                      case 0:
                        if (SaveManager.hasSave()) {
                          sceneCounter = 1;
                          setScene(3, 7, -1);
                          break;
                        }
                        setScene(4, 9, -1);
                        break;
                      case 1:
                        if (SaveManager.hasSave()) {
                          loadMode = 4;
                          setScene(4, 0, -1);
                          break;
                        }
                        setScene(3, menuCursor, -1);
                        break;
                      case 5:
                        setScene(9, -1, -1);
                        break;
                      default:
                        sceneCounter = 0;
                        setScene(3, menuCursor, -1);
                        break;
                    }
                    break;
                  case 8:
                  case 20:
                    cursorDown(0, 5);
                    setScene(3, 6, -1);
                    break;
                  default:
                    break;
                }
                break;
            }
            keyAction = -1;
            break;
          case 4:
            switch (gameState)
            {
              case 0:
                // Waits for a key after the level is built (loadDone 2). Stages with an intro
                // (flagTable entry not -1) open it with the player hidden; others go straight to
                // play, and loadMode 2 returns to the menu.
                if (GameLoader.loadDone == 2 && keyAction != -1) {
                  switch (loadMode) {
                    case 0:
                      if (GameConfig.flagTable[stage] != -1) {
                        fadeAlpha = 0;
                        scrollTick = 0;
                        player.active = false;
                        setScene(4, 10, -1);
                      } else {
                        setScene(4, 1, -1);
                      }
                      if (musicOn) {
                        GameLoader.playMusic(GameLoader.musicPlayer);
                      }
                      break;
                    case 1:
                    case 4:
                      if (GameConfig.flagTable[stage] != -1) {
                        scrollTick = 0;
                        fadeAlpha = 0;
                        player.active = false;
                        setScene(4, 10, -1);
                      } else {
                        setScene(4, 1, -1);
                      }
                      if (musicOn) {
                        GameLoader.playMusic(GameLoader.musicPlayer);
                      }
                      break;
                    case 2:
                      menuCursor = 0;
                      setScene(3, -1, -1);
                      highlightY = 166;
                      if (musicOn) {
                        GameLoader.playMusic(GameLoader.musicPlayer);
                      }
                      break;
                    case 3:
                      if (GameConfig.flagTable[stage] != -1) {
                        scrollTick = 0;
                        fadeAlpha = 0;
                        player.active = false;
                        setScene(4, 10, -1);
                      } else {
                        setScene(4, 1, -1);
                      }
                      if (musicOn) {
                        GameLoader.playMusic(GameLoader.musicPlayer);
                      }
                      break;
                    default:
                      break;
                  }
                  // Resetting loadDone stops this branch from firing again on the next frame.
                  GameLoader.loadDone = 0;
                  keyAction = -1;
                }
                break;
              case 1:
                switch (playState) {
                  case 2:
                    if ((keyAction != 16) && (keyAction != 5)) {
                      break;
                    }
                    // Fire advances the dialogue one page. After the last page storyEndMode decides: 1
                    // resumes (for bossType 16 also setting the boss to aiMode 2); 2 removes the
                    // boss and fades to the ending credits; anything else sets every visible enemy
                    // to facing 1 and chasing.
                    if (storyPage < GameConfig.storyTexts[storyGroup].length - 1) {
                      storyPage++;
                      storyText = GameLoader.splitPipe(GameConfig.storyTexts[storyGroup][storyPage]);
                    }
                    else if (storyEndMode == 1) {
                      if (bossType == 16) {
                        enemies[bossIndex].aiMode = 2;
                        enemies[bossIndex].attackRange = 5;
                      }

                      setScene(4, 1, -1);
                    }
                    else if (storyEndMode != 2) {
                      for (int i = 0; i < enemies.length; i++) {
                        if ((enemies[i].state != -1) && enemies[i].active)
                        {
                          enemies[i].playerIndex = 1;
                          enemies[i].facing = 1;
                          enemies[i].aiMode = 2;

                          enemies[i].chasing = true;
                        }
                      }
                      setScene(4, 1, -1);
                    }
                    else
                    {
                      enemies[bossIndex].active = false;
                      enemies[bossIndex].state = -1;

                      setScene(4, 1, 4);

                      fadeOut = true;

                      fadeAlpha = 0;
                    }
                    keyAction = -1;
                    break;
                  case 3:
                  case 4:
                  case 6:
                    break;
                  default:
                    // Play input is ignored while the slow finish of clearEnemies runs.
                    if (framePeriod != 250) {
                      int action = keyAction;
                      // Input depends on the player's state: 0 idle, 1 walking, 7 one that only
                      // allows move 7, 15 holding a monster, 16 walking with it.
                      switch (player.state) {
                        case 0:
                          player.setFacing(action);
                          switch (action) {
                            case 1:
                              // Moves 1, 3 and 7 cost nothing here but need heat of at least
                              // thresholdValues 2, 3 and 4; otherwise a message from
                              // dialogTexts[4] shows.
                              if (player.heat >= GameConfig.thresholdValues[2]) {
                                player.setAction(11);
                                break;
                              }
                              showMessage(GameConfig.dialogTexts[4], 15);
                              break;
                            case 2:
                            case 4:
                            case 6:
                            case 8:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                              player.setAction(1);
                              break;
                            case 3:
                              if (player.heat >= GameConfig.thresholdValues[3]) {
                                player.setAction(12);
                                break;
                              }
                              showMessage(GameConfig.dialogTexts[4], 15);
                              break;
                            case 5:
                            case 16:
                              // Fire uses a queued follow-up action 4, 5 or 6 when nextState holds
                              // one, otherwise action 3.
                              switch (player.nextState) {
                                case 4:
                                case 5:
                                case 6:
                                  player.setAction(player.nextState);
                                  break;
                                default:
                                  player.setAction(3);
                                  break;
                              }
                              break;
                            case 7:
                              if (player.heat >= GameConfig.thresholdValues[4]) {
                                player.setAction(13);
                                // Action 13 sets its first frame value and state flag at once
                                // instead of waiting for the player's next update.
                                player.frameValue = ((byte)(GameLoader.actorFrames[player.state][player.frameIndex] >> 1));

                                player.stateFlag = GameLoader.frameCodes[player.getAnimGroup()][player.frameIndex];

                                startSpecialAnim();
                                break;
                              }
                              showMessage(GameConfig.dialogTexts[4], 15);
                              break;
                            default:
                              break;
                          }
                          break;
                        case 1:
                          // Each frame with a direction held moves one moveStep if canMove allows;
                          // any other action returns to idle.
                          player.setFacing(action);
                          switch (action) {
                            case 2:
                            case 19:
                              if (player.canMove(0, -player.moveStep))
                                player.move(0, 0, -player.moveStep);
                              break;
                            case 4:
                            case 21:
                              if (player.canMove(-player.moveStep, 0))
                                player.move(-player.moveStep, 0, 0);
                              break;
                            case 6:
                            case 22:
                              if (player.canMove(player.moveStep, 0))
                                player.move(player.moveStep, 0, 0);
                              break;
                            case 8:
                            case 20:
                              if (player.canMove(0, player.moveStep))
                                player.move(0, 0, player.moveStep);
                              break;
                            default:
                              player.setAction(0);
                              break;
                          }
                          break;
                        case 7:
                          switch (action) {
                            case 7:
                              if (player.heat >= GameConfig.thresholdValues[4]) {
                                player.setAction(13);
                                player.frameValue = ((byte)(GameLoader.actorFrames[player.state][player.frameIndex] >> 1));

                                player.stateFlag = GameLoader.frameCodes[player.getAnimGroup()][player.frameIndex];

                                startSpecialAnim();
                                break;
                              }
                              showMessage(GameConfig.dialogTexts[4], 15);
                              break;
                            default:
                              break;
                          }
                          break;
                        case 15:
                          // While holding, the monster turns with the player and follows its
                          // actions: directions start the carry walk, fire gives action 18 with
                          // monster stage 8.
                          player.setFacing(action);
                          monster[player.playerIndex].setFacing(action);
                          switch (action) {
                            case 1:
                              if (player.heat >= GameConfig.thresholdValues[2]) {
                                player.setAction(11);
                                monster[player.playerIndex].setStage(12);
                                break;
                              }
                              showMessage(GameConfig.dialogTexts[4], 15);
                              break;
                            case 2:
                            case 4:
                            case 6:
                            case 8:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                              player.setAction(16);
                              monster[player.playerIndex].setStage(6);
                              break;
                            case 3:
                              if (player.heat >= GameConfig.thresholdValues[3]) {
                                player.setAction(12);
                                monster[player.playerIndex].setStage(12);
                                break;
                              }
                              showMessage(GameConfig.dialogTexts[4], 15);
                              break;
                            case 5:
                            case 16:
                              player.setAction(18);
                              monster[player.playerIndex].setStage(8);

                              break;
                            case 7:
                              if (player.heat >= GameConfig.thresholdValues[4]) {
                                player.setAction(13);
                                player.frameValue = ((byte)(GameLoader.actorFrames[player.state][player.frameIndex] >> 1));

                                player.stateFlag = GameLoader.frameCodes[player.getAnimGroup()][player.frameIndex];

                                startSpecialAnim();
                                monster[player.playerIndex].setStage(12);
                                break;
                              }
                              showMessage(GameConfig.dialogTexts[4], 15);
                              break;
                            default:
                              break;
                          }

                          break;
                        case 16:
                          // The carry walk moves player and monster 4 px together if the player
                          // can move; any other action returns both to holding.
                          player.setFacing(action);
                          monster[player.playerIndex].setFacing(action);
                          switch (action) {
                            case 2:
                            case 19:
                              if (player.canMove(0, -4)) {
                                player.move(0, 0, -4);

                                monster[player.playerIndex].move(0, 0, -4);
                              }
                              break;
                            case 4:
                            case 21:
                              if (player.canMove(-4, 0)) {
                                player.move(-4, 0, 0);

                                monster[player.playerIndex].move(-4, 0, 0);
                              }
                              break;
                            case 6:
                            case 22:
                              if (player.canMove(4, 0)) {
                                player.move(4, 0, 0);

                                monster[player.playerIndex].move(4, 0, 0);
                              }
                              break;
                            case 8:
                            case 20:
                              if (player.canMove(0, 4)) {
                                player.move(0, 0, 4);

                                monster[player.playerIndex].move(0, 0, 4);
                              }
                              break;
                            default:
                              player.setAction(15);
                              monster[player.playerIndex].setStage(5);
                              break;
                          }
                          break;
                        default:
                          break;
                      }

                      // Soft key 18 pauses from any play state handled here.
                      if (keyAction == 18) {
                        menuCursor = 0;
                        setScene(4, 2, -1);
                      }
                    }
                    break;
                }
                // keyAction is kept while walking (states 1 and 16), so a held direction moves again
                // each frame until keyReleased clears or replaces it.
                if ((player.state != 1) && (player.state != 16)) {
                  keyAction = -1;
                }

                break;
              case 2:
                switch (pauseState)
                {
                  case 0:
                    setScene(4, 1, -1);

                    break;
                  case 1:
                    switch (keyAction) {
                      case 2:
                      case 19:
                        sceneCounter = sceneCounter > 0 ? sceneCounter - 1 : 1;
                        break;
                      case 4:
                      case 21:
                        if (sceneCounter == 0 && soundVolume > 0) {
                          GameLoader.setMusicVolume(--soundVolume, GameLoader.musicPlayer);

                          if (soundVolume == 0) {
                            musicOn = false;

                            GameLoader.closeMusic(GameLoader.musicPlayer);
                          }
                        }
                        break;
                      case 5:
                      case 16:
                        if (sceneCounter == 1) {
                          vibrateOn = !vibrateOn;
                        }
                        break;
                      case 6:
                      case 22:
                        if (sceneCounter == 0)
                        {
                          if (soundVolume == 0) {
                            musicOn = true;

                            // The in-game settings match the menu ones but load the second track
                            // when music is turned back on.
                            loader.loadMusic("back1");
                            GameLoader.playMusic(GameLoader.musicPlayer);
                          }
                          if (soundVolume < 10) {
                            GameLoader.setMusicVolume(++soundVolume, GameLoader.musicPlayer);
                          }
                        }
                        break;
                      case 8:
                      case 20:
                        sceneCounter = sceneCounter < 1 ? sceneCounter + 1 : 0;
                        break;
                      case 18:
                        setScene(4, 2, -1);
                        break;
                      default:
                        break;
                    }

                    break;
                  case 2:
                    switch (keyAction)
                    {
                      case 18:
                        setScene(4, 2, -1);
                        break;
                      default:
                        break;
                    }

                    break;
                  case 3:
                    break;
                  default:
                    // Pause menu of four items with wrap: 0 resumes, 1 opens settings on row 0, 2
                    // opens the other panel, 3 returns to the menu through loading.
                    switch (keyAction)
                    {
                      case 2:
                      case 19:
                        cursorUp(0, 3);
                        break;
                      case 5:
                      case 16:
                        switch (menuCursor) {
                          case 0:
                            setScene(4, 1, -1);
                            break;
                          case 1:
                            sceneCounter = 0;
                            setScene(4, 2, 1);
                            break;
                          case 2:
                            setScene(4, 2, 2);
                            break;
                          case 3:
                            loadMode = 2;
                            setScene(4, 0, -1);
                            break;
                          default:
                            break;
                        }

                        break;
                      case 8:
                      case 20:
                        cursorDown(0, 3);
                        break;
                      default:
                        break;
                    }

                    break;
                }

                keyAction = -1;
                break;
              case 4:
                // Input waits for the full curtain; item 0 reloads the stage fresh (loadMode 3),
                // item 1 returns to the menu (loadMode 2).
                if (sceneCounter >= 340) {
                  switch (keyAction) {
                    case 2:
                    case 19:
                      cursorUp(0, 1);
                      break;
                    case 5:
                    case 16:
                      switch (menuCursor) {
                        case 0:
                          loadMode = 3;
                          setScene(4, 0, -1);
                          break;
                        default:
                          loadMode = 2;
                          setScene(4, 0, -1);
                          break;
                      }

                      break;
                    case 8:
                    case 20:
                      cursorDown(0, 1);
                      break;
                    default:
                      break;
                  }
                }

                keyAction = -1;

                break;
              case 5:
                // Once scrolled to the end, any key returns to the menu through loading, with
                // stage 0 and tip 5.
                if (sceneCounter <= -400 && keyAction != -1) {
                  stage = 0;

                  loadMode = 2;
                  setScene(4, 0, -1);
                  tipIndex = 5;

                  break;
                }
                switch (keyAction) {
                  case 2:
                  case 19:
                    scrollSpeed = -3;
                    break;
                  case 5:
                  case 16:
                    scrollSpeed = 0;
                    break;
                  case 8:
                  case 20:
                    scrollSpeed = 3;
                    break;
                  default:
                    break;
                }

                break;
              case 8:
                // Any key on the stage-clear screen, once the player is idle, loads the next stage
                // with hp and heat kept.
                if (player.state == 0 && keyAction != -1) {
                  stage++;
                  loadMode = 1;
                  setScene(4, 0, -1);
                }
                keyAction = -1;
                break;
              case 9:
                // Opening credits: finished at -700, or skipped with soft key 18; then stage 0
                // starts fresh. The random tipIndex never picks the last entry of tipTexts.
                if (((sceneCounter <= -700) && (keyAction != -1)) || (keyAction == 18)) {
                  stage = 0;

                  loadMode = 0;
                  setScene(4, 0, -1);
                  tipIndex = (byte)(Math.abs(GameLoader.nextRandom()) % (GameConfig.tipTexts.length - 1));

                  break;
                }
                switch (keyAction) {
                  case 2:
                  case 19:
                    scrollSpeed = -3;
                    break;
                  case 5:
                  case 16:
                    scrollSpeed = 0;
                    break;
                  case 8:
                  case 20:
                    scrollSpeed = 3;
                    break;
                  default:
                    break;
                }

                break;
              case 10:
                // Soft key 18 always starts the fade; other keys only after the text has finished.
                if (!fadeOut && (keyAction == 18 || introDone && keyAction != -1)) {
                  fadeOut = true;

                  keyAction = -1;
                }
                break;
              default:
                break;
            }
            break;
          case 9:
            GameMIDlet.instance.destroyApp(true);
            break;
          case 10:
            // Up and down pick between items 0 and 1 without wrapping; fire applies the choice and
            // opens the title.
            switch (keyAction) {
              case 16:
                loader.loadMusic("back0");

                // On the sound prompt, item 0 turns music on, at the middle volume 5 of 0..10.
                musicOn = (menuCursor == 0);
                soundVolume = (byte) (musicOn ? 5 : 0);
                setScene(2, -1, -1);

                lastTime = System.currentTimeMillis();
                break;
              case 19:
                if (menuCursor > 0) menuCursor--;
                break;
              case 20:
                if (menuCursor < 1) menuCursor++;
                break;
              default:
                break;
            }
            keyAction = -1;

            break;
          default:
            break;
        }

        try {
          switch (scene) {
            case 0:
              // Scenes 0 and 8 lead to 7 after 2000 ms and 7 leads to 1, each restarting lastTime
              // for the next wait.
              if (System.currentTimeMillis() - lastTime > 2000L) {
                setScene(7, -1, -1);

                lastTime = System.currentTimeMillis();
              }
              break;
            case 1:
              // With menuCursor 0 the screen lasts 120 frames, then loads menu image set 2 and
              // opens the sound prompt.
              switch (menuCursor) {
                case 0:
                  if (++sceneCounter > 120) {
                    sceneCounter = 0;

                    loader.loadMenuImages(2);
                    setScene(10, -1, -1);
                  }
                  break;
                default:
                  break;
              }

              break;
            case 3:
              switch (menuState) {
                case 6:
                  // While moving, the shake pair index climbs to at most 3, a quarter of the 16
                  // offsets minus one.
                  if (cursorShakeStep < (cursorShakeOffsets.length >> 1 >> 1) - 1) {
                    cursorShakeStep++;
                  }
                  // Moves 5 px per frame toward 164 + 22 * menuCursor, or 22 px per frame for a
                  // wrap between items 0 and 5. Example: item 0 to 1 goes 164, 169, 174, 179, 184,
                  // then 189 snaps to 186.
                  if (menuCursor > lastCursor) {
                    if ((lastCursor == 0) && (menuCursor == 5)) {
                      highlightY += 22;
                    } else
                      highlightY += 5;
                    if (highlightY >= 164 + menuCursor * 22) {
                      highlightY = 164 + menuCursor * 22;

                      // At the target each frame bumps the pair index until it passes 7, then the
                      // list returns.
                      if (++cursorShakeStep > (cursorShakeOffsets.length >> 1) - 1) {
                        cursorShakeStep = 0;
                        setScene(3, -1, -1);
                      }
                    }
                    break;
                  }
                  if ((lastCursor == 5) && (menuCursor == 0)) {
                    highlightY -= 22;
                  } else {
                    highlightY -= 5;
                  }
                  if (highlightY <= 164 + menuCursor * 22) {
                    highlightY = 164 + menuCursor * 22;

                    if (++cursorShakeStep > (cursorShakeOffsets.length >> 1) - 1) {
                      cursorShakeStep = 0;
                      setScene(3, -1, -1);
                    }
                  }
                  break;
                default:
                  break;
              }

              break;
            case 4:
              switch (gameState)
              {
                case 0:
                  switch (GameLoader.loadDone) {
                    case 0:
                      // While the loader works, the bar creeps up 5 per frame and holds at 230;
                      // completion jumps it to 240.
                      sceneCounter = sceneCounter + 5 >= 230 ? 230 : sceneCounter + 5;
                      break;
                    case 1:
                      switch (loadMode) {
                        case 0:
                          // Stages with an intro build the map without enemies; initLevel(0) adds
                          // them when the intro fades out.
                          if (GameConfig.flagTable[stage] != -1) {
                            initLevel(1);
                          }
                          else {
                            initLevel(0);
                          }
                          // The player starts at x 30 and half of groundMid in elevation with a 40
                          // by 65 box; modes 0 and 3 take hp and heat from thresholdValues, modes
                          // 1 and 4 keep the current values.
                          player.setup((byte)0, 30, 0, groundMid >> 1, 40, 65, 3, (byte)0,
                                  (byte)0);

                          player.reset(0, (byte)0, GameConfig.thresholdValues[0],
                                  GameConfig.thresholdValues[0], GameConfig.thresholdValues[1], GameConfig.thresholdValues[5]);

                          SaveManager.save();

                          // One update places the camera before the first drawn frame.
                          updateGame();
                          break;
                        case 1:
                        case 4:
                          if (GameConfig.flagTable[stage] != -1) {
                            initLevel(1);
                          }
                          else {
                            initLevel(0);
                          }
                          player.setup((byte)0, 30, 0, groundMid >> 1, 40, 65, 3, (byte)0,
                                  (byte)0);

                          player.reset(0, (byte)0, player.hp, GameConfig.thresholdValues[0],
                                  player.heat, GameConfig.thresholdValues[5]);

                          SaveManager.save();

                          updateGame();
                          break;
                        case 3:
                          if (GameConfig.flagTable[stage] != -1) {
                            initLevel(1);
                          }
                          else {
                            initLevel(0);
                          }
                          player.setup((byte)0, 30, 0, groundMid >> 1, 40, 65, 3, (byte)0,
                                  (byte)0);

                          player.reset(0, (byte)0, GameConfig.thresholdValues[0],
                                  GameConfig.thresholdValues[0], GameConfig.thresholdValues[1], GameConfig.thresholdValues[5]);

                          SaveManager.save();

                          updateGame();
                          break;
                        default:
                          break;
                      }

                      sceneCounter = 240;
                      GameLoader.loadDone = 2;
                      break;
                    default:
                      break;
                  }
                  break;
                case 1:
                  switch (playState) {
                    case 1:
                      // Fight end: monsters, player and chasing enemies still update, but nothing
                      // spawns, the camera stays and no new enemy starts chasing.
                      for (int i = 0; i < monster.length; i++) {
                        if (monster[i].state != -1) {
                          switch (monster[i].state) {
                            case 1:
                            case 3:
                              monster[i].active = true;
                              monster[i].advanceFrame();
                              break;
                            default:
                              int screenX = monster[i].x - (monster[i].hitWidth >> 1) - cameraX;
                              if (GameLoader.isOnScreen(screenX, monster[i].elevation, monster[i].hitWidth, monster[i].hitHeight)) {
                                monster[i].active = true;
                                monster[i].advanceFrame();
                                break;
                              }
                              monster[i].active = false;
                              break;
                          }
                        }
                      }
                      player.update();
                      chasingCount = 0;
                      for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].state != -1 && enemies[i].chasing) {
                          chasingCount++;
                          enemies[i].actionUpdate();
                          // An enemy reaching state 9 puts the frame period back to 40 ms after
                          // the slow finish.
                          if (framePeriod != 40 && enemies[i].state == 9) {
                            framePeriod = 40;
                          }
                        }
                      }
                      updateObjects();
                      // Waits until no enemy chases or the boss slot reaches state 9. Then
                      // bossType 16 brings in the boss, bossType 5 fades to the ending, and
                      // otherwise bonus props drop and the stage ends 200 frames later.
                      if (chasingCount != 0 && enemies[bossIndex].state != 9) {
                        break;
                      }
                      if (bossType == 16) {
                        spawnBonusProps(1);
                        byte slot;
                        // Spawns enemy type 5 from enemyData row 5 (entries 30 to 35) 30 px beyond
                        // the right screen edge at half of groundMid, already chasing with aiMode
                        // 6 and 900 in its last reset argument.
                        bossIndex = slot = findFreeSlot(enemies);
                        enemies[slot].setup(slot, cameraX + 240 + 30, 0, groundMid >> 1, GameConfig.enemyData[30],
                                GameConfig.enemyData[31], GameConfig.enemyData[32], (byte)5, (byte)0);
                        enemies[slot].reset(GameConfig.enemyData[35], GameConfig.enemyData[35], -1, (byte)0, (byte)2, (short)900);
                        enemies[slot].chasing = true;
                        enemies[slot].active = true;
                        enemies[slot].attackRange = 3;
                        enemies[bossIndex].aiMode = 6;
                        // A monster in the player's hands (states 14, 16, 18) is set back to stage
                        // 2 before the player stands facing right for the walk-in.
                        if (player.state == 14 || player.state == 18 || player.state == 16) {
                          monster[player.playerIndex].setStage(2);
                        }
                        player.setAction(0);
                        player.facing = 0;
                        setScene(4, 1, 3);
                        break;
                      }
                      if (bossType == 5) {
                        framePeriod = 40;
                        enemies[bossIndex].active = false;
                        enemies[bossIndex].state = -1;
                        setScene(4, 1, 4);
                        fadeOut = true;
                        fadeAlpha = 0;
                        break;
                      }
                      // The normal ending drops bonus props and starts the 200-frame wait of
                      // playState 5.
                      framePeriod = 40;
                      waitTicks = 0L;
                      spawnBonusProps(0);
                      setScene(4, 1, 5);
                      break;
                    case 2:
                      updateGame();
                      // During dialogue every visible enemy is held at facing 1 with aiMode 5 each
                      // frame.
                      for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].state != -1 && enemies[i].active) {
                          enemies[i].playerIndex = 1;
                          enemies[i].facing = 1;
                          enemies[i].aiMode = 5;
                        }
                      }
                      break;
                    case 3:
                      updateGame();
                      // The boss walks in until it is 60 px inside the right edge, then stops and
                      // opens a dialogue that resumes play (storyEndMode 1).
                      if (enemies[bossIndex].x < cameraX + 240 - 60) {
                        System.out.println("\u654c\u4eba\u9759\u6b62");
                        enemies[bossIndex].setAction(0);
                        enemies[bossIndex].aiMode = -1;
                        storyEndMode = 1;
                        storyGroup = 0;
                        storyPage = 0;
                        storyText = GameLoader.splitPipe(GameConfig.storyTexts[storyGroup][storyPage]);
                        setScene(4, 1, 2);
                      }
                      break;
                    case 4:
                      updateGame();
                      // Fades to black by 5 per frame, about 51 frames from 0, then opens the
                      // ending credits.
                      if (fadeAlpha < 255) {
                        fadeAlpha += 5;
                      }
                      if (fadeAlpha >= 254) {
                        fadeAlpha = 254;
                        setScene(4, 5, -1);
                      }
                      break;
                    case 5:
                      updateGame();
                      // 200 frames, 8 s at 40 ms, before the walk-off.
                      if ((waitTicks += 1L) >= 200L) {
                        setScene(4, 12, -1);
                      }
                      break;
                    case 6:
                      updateGame();
                      // Walks the player right 4 px per frame, 15 frames in all, until 60 px past
                      // the trigger x, then opens the dialogue.
                      player.facing = 0;
                      if (player.state != 1) {
                        player.setAction(1);
                      }
                      player.x += 4;
                      if (player.x >= storyStartX + 60) {
                        setScene(4, 1, 2);
                        player.setAction(0);
                      }
                      break;
                    default:
                      // Normal play freezes while the cut-in runs.
                      if (!specialAnim) {
                        updateGame();
                      }
                      break;
                  }
                  break;
                case 2:
                  switch (pauseState) {
                    // Resuming also puts menuCursor back to 0.
                    case 0:
                      setScene(4, 1, -1);
                      menuCursor = 0;
                      break;
                    default:
                      break;
                  }
                  break;
                case 4:
                  updateGame();
                  // The world keeps running under the curtain, which grows 10 px per frame and
                  // stops at 340 after 34 frames.
                  sceneCounter = sceneCounter < 340 ? sceneCounter + 10 : sceneCounter;
                  break;
                case 5:
                  // The offset is clamped to -400..0, so scrolling back stops at the start. The
                  // fade-in then steps down by 5 until it hits -1 and turns off.
                  if ((sceneCounter -= scrollSpeed) < -400) {
                    sceneCounter = -400;
                  } else if (sceneCounter > 0) {
                    sceneCounter = 0;
                  }
                  if (fadeAlpha > 0 && (fadeAlpha -= 5) <= 0) {
                    fadeAlpha = -1;
                  }
                  break;
                case 8:
                  player.update();
                  // The title moves 15 px per frame to 57 and the image 17 px per frame to 28.
                  sceneCounter = sceneCounter + 15 < 57 ? sceneCounter + 15 : 57;
                  menuCursor = menuCursor - 17 > 28 ? menuCursor - 17 : 28;
                  break;
                case 9:
                  if ((sceneCounter -= scrollSpeed) < -700) {
                    sceneCounter = -700;
                  } else if (sceneCounter > 0) {
                    sceneCounter = 0;
                  }
                  if (fadeAlpha > 0 && (fadeAlpha -= 5) <= 0) {
                    fadeAlpha = -1;
                  }
                  break;
                case 10:
                  // The intro pans the world without the player: actors spawn and animate, but
                  // monsters and traps that leave the screen are freed instead of being kept.
                  spawnMonsters();
                  if (GameLoader.sceneInfo[4][6] != -1) {
                    spawnTraps();
                  }
                  for (int i = 0; i < monster.length; i++) {
                    if (monster[i].state != -1) {
                      switch (monster[i].state) {
                        case 1:
                        case 3:
                          monster[i].active = true;
                          monster[i].advanceFrame();
                          break;
                        default:
                          int screenX = monster[i].x - (monster[i].hitWidth >> 1) - cameraX;
                          if (GameLoader.isOnScreen(screenX, monster[i].elevation, monster[i].hitWidth, monster[i].hitHeight)) {
                            monster[i].active = true;
                            monster[i].advanceFrame();
                            break;
                          }
                          monster[i].active = false;
                          monster[i].state = -1;
                          break;
                      }
                    }
                  }
                  for (int i = 0; i < trap.length; i++) {
                    if (trap[i].state != -1) {
                      int screenX = trap[i].x - (trap[i].hitWidth >> 1) - cameraX;
                      if (GameLoader.isOnScreen(screenX, trap[i].elevation, trap[i].hitWidth, trap[i].hitHeight)) {
                        trap[i].active = true;
                        trap[i].advanceFrame();
                      } else {
                        trap[i].active = false;
                        trap[i].state = -1;
                      }
                    }
                  }
                  updateObjects();
                  if (shaking) {
                    updateShake();
                  }
                  lastCameraX = cameraX;
                  // scrollTick stops 30 px short of the limit at which drawScene part 13 hides the
                  // text, so the last lines stay up while introDone is set.
                  if (scrollTick < GameConfig.stageTexts[GameConfig.flagTable[stage]].length * 22 + 90) {
                    scrollTick++;
                  } else {
                    introDone = true;
                  }
                  // The camera pans 3 px per frame and stops one screen before the world's end.
                  if ((cameraX += 3) >= worldWidth - 240) {
                    cameraX = worldWidth - 240;
                  }
                  // At full black the intro gives way to the fade-in: the player appears and
                  // initLevel(0) resets the camera to 0 and places the enemies.
                  if (fadeOut) {
                    introDone = false;
                    if (fadeAlpha < 255) {
                      fadeAlpha += 5;
                    }
                    if (fadeAlpha >= 254) {
                      fadeAlpha = 254;
                      setScene(4, 11, -1);
                      player.active = true;
                      initLevel(0);
                      updateGame();
                    }
                  }
                  break;
                case 11:
                  updateGame();

                  // Fades in by 5 per frame and starts play when the overlay turns off.
                  if (fadeAlpha > 0 && (fadeAlpha -= 5) <= 0)
                  {
                    fadeAlpha = -1;

                    setScene(4, 1, -1);
                  }

                  break;
                case 12:
                  // The player walks right 4 px per frame while the world updates around it.
                  if (player.state != 1) {
                    player.setAction(1);
                  }
                  player.facing = 0;
                  player.x += 4;

                  updateGame();

                  // Once the player's left edge passes the right screen edge, it is placed at the
                  // screen centre at elevation 200 - groundMin with action 13 for the stage-clear
                  // screen.
                  if (player.x - (player.hitWidth >> 1) >= cameraX + 240) {
                    player.x = cameraX + 120;

                    player.elevation = 200 - groundMin;

                    player.setAction(13);
                    setScene(4, 8, -1);

                    sceneCounter = -133;
                    menuCursor = 240;
                  }

                  break;
                default:
                  break;
              }
              break;
            case 7:
              if (System.currentTimeMillis() - lastTime > 2000L) {
                setScene(1, -1, -1);

                lastTime = System.currentTimeMillis();
              }
              break;
            case 8:
              if (System.currentTimeMillis() - lastTime > 2000L) {
                setScene(7, -1, -1);

                lastTime = System.currentTimeMillis();
              }
              break;
            default:
              break;
          }
        } catch (Exception e) {
          System.out.println("update: " + gameState + e);
        }

        repaint();
        serviceRepaints();
        long elapsed;
        // Sleeps only the time left in framePeriod; a slow frame is not made up later.
        if ((elapsed = System.currentTimeMillis() - frameStart) < framePeriod) {
          Thread.sleep(framePeriod - elapsed);
        }
        Thread.yield();
      } catch (Exception e) {
        System.out.println("run: " + 0 + " " + gameState + " " + e);
      }
    }
    // Reached when scene drops below 0; the MIDlet is destroyed from this thread.
    GameMIDlet.instance.destroyApp(true);
  }

  // RC4 key schedule
  private void rc4Init(byte[] key)
  {
    for (int i = 0; i < 256; i++)
      rc4State[i] = (byte)i;
    int j = 0;
    for (int i = 0; i < 256; i++)
    {
      // Addition binds tighter than &, so the whole sum is masked to 0-255 even though bytes are
      // signed; the key repeats through i % key.length.
      j = j + rc4State[i] + key[(i % key.length)] & 0xFF;

      byte swap = rc4State[i];
      rc4State[i] = rc4State[j];
      rc4State[j] = swap;
    }
    rc4I = 0;
    rc4J = 0;
  }

  /**
   * Hashes the bytes of text from last to first: start at 147, then multiply by 147 and xor each
   * signed byte, with int overflow wrapping. Example: one byte 65 gives 147 * 147 = 21609, and
   * 21609 ^ 65 = 21544.
   */
  private static final int hashString(String text)
  {
    byte[] bytes = text.getBytes();
    int hash = 147;
    try {
      int length = bytes.length;
      while (length > 0) {
        length--;
        hash = hash * 147 ^ bytes[length];
      }
      return hash;
    }
    catch (Exception e)
    {
      return hash;
    }
  }

  /**
   * Returns 0 until startup is marked complete.
   */
  public static long nowMillis()
  {
    if (startupStage >= 1) {
      return System.currentTimeMillis();
    }
    return 0L;
  }

  /**
   * Returns null until startup completes. Without a class, a leading slash is added so the name is
   * looked up from the root.
   */
  public static InputStream openResource(Class type, String name) {
    if (startupStage >= 1) {
      if (type != null) {
        return type.getResourceAsStream(name);
      }
      if (!name.startsWith("/")) {
        name = "/" + name;
      }
      return "".getClass().getResourceAsStream(name);
    }
    return null;
  }

  /**
   * Subtracts 1 from each character and xors it with its index. Example: code 100 at index 2
   * becomes 99 ^ 2 = 97.
   */
  private String decodeString(String text)
  {
    char[] chars = new char[text.length()];
    text.getChars(0, text.length(), chars, 0);
    int mask = 0;
    for (int i = 0; i < chars.length; i++)
      chars[i] = ((char)(chars[i] - 1 ^ mask++));
    return new String(chars);
  }

  // RC4 stream cipher
  private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
  {
    // Continues from the saved i and j, so consecutive calls form one keystream.
    int i = rc4I;
    int j = rc4J;
    for (int n = 0; n < length; n++)
    {
      i = i + 1 & 0xFF;
      j = j + rc4State[i] & 0xFF;

      byte swap = rc4State[i];
      rc4State[i] = rc4State[j];
      rc4State[j] = swap;

      output[(outputOffset + n)] = ((byte)(input[(inputOffset + n)] ^ rc4State[(rc4State[i] + rc4State[j] & 0xFF)]));
    }

    rc4I = i;
    rc4J = j;
  }

  // SHA-1 state reset with a modified fifth initial word
  private final void sha1Reset() {
    sha1H0 = 1732584193;
    sha1H1 = -271733879;
    sha1H2 = -1732584194;
    sha1H3 = 271733878;
    sha1H4 = 0;
    sha1Length = 0L;
    sha1BufferLength = 0;
    sha1H4 = -1009589776;
    // sha1Finish drops these arrays, so each reset allocates new ones.
    sha1Buffer = new byte[64];
    sha1Words = new int[80];
  }

  /**
   * Writes value big-endian: the highest byte goes to offset.
   */
  private static void putInt(byte[] buffer, int offset, int value)
  {
    buffer[offset] = ((byte)(value >>> 24));
    buffer[(offset + 1)] = ((byte)(value >>> 16));

    buffer[(offset + 2)] = ((byte)(value >>> 8));

    buffer[(offset + 3)] = ((byte)value);
  }

  // SHA-1 compression of one 64-byte block
  private void sha1Transform(byte[] block, int offset)
  {
    // Loads 16 big-endian words, expands them to 80 with a one-bit left rotation, then runs the
    // four 20-round groups of SHA-1.
    int[] words = sha1Words;
    int n = 0;
    while (n < 16)
    {
      words[n] = (block[offset] << 24 | (block[(offset + 1)] & 0xFF) << 16 | (block[(offset + 2)] & 0xFF) << 8 | block[(offset + 3)] & 0xFF);

      n++;
      offset += 4;
    }
    for (int k = 16; k < 80; k++)
    {
      int w = words[(k - 3)] ^ words[(k - 8)] ^ words[(k - 14)] ^ words[(k - 16)];

      words[k] = (w << 1 | w >>> 31);
    }
    int a = sha1H0;
    int b = sha1H1;
    int c = sha1H2;
    int d = sha1H3;
    int e = sha1H4;
    int round;
    for (round = 0; round < 20; round++)
    {
      int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[round] + 1518500249;

      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    for (; round < 40; round++)
    {
      int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] + 1859775393;

      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    for (; round < 60; round++)
    {
      int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[round] - 1894007588;

      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    for (; round < 80; round++)
    {
      int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[round] - 899497514;

      e = d;
      d = c;
      c = b << 30 | b >>> 2;
      b = a;
      a = temp;
    }
    // The block's result is added into the chaining words, and 512 bits are counted per block.
    sha1H0 += a;
    sha1H1 += b;
    sha1H2 += c;
    sha1H3 += d;
    sha1H4 += e;
    sha1Length += 512L;
  }

  /**
   * Pads like SHA-1: one 0x80 byte, zeros up to byte 56, then the 64-bit bit count. Once finished,
   * the buffer is gone, so a second call only writes the chaining words again.
   */
  private final void sha1Finish(byte[] output, int offset)
  {
    byte[] buffer = sha1Buffer;
    if (buffer != null) {
      int i = sha1BufferLength;
      long bits = sha1Length + (i << 3);
      buffer[(i++)] = -128;
      // When fewer than 8 bytes remain after the 0x80, that block is padded and hashed and the
      // length goes in an extra block. Example: 60 buffered bytes need two final blocks.
      if (i > 56) {
        while (i < 64)
          buffer[(i++)] = 0;
        sha1Transform(buffer, 0);
        i = 0;
      }
      while (i < 56)
        buffer[(i++)] = 0;
      putInt(buffer, 56, (int)(bits >> 32));
      putInt(buffer, 60, (int)bits);

      sha1Transform(buffer, 0);
      sha1Buffer = null;
      sha1Words = null;
    }
    putInt(output, offset, sha1H0);

    putInt(output, offset + 4, sha1H1);
    putInt(output, offset + 8, sha1H2);
    putInt(output, offset + 12, sha1H3);
    putInt(output, offset + 16, sha1H4);
  }

  private final byte[] sha1Digest() {
    byte[] digest = new byte[20];
    sha1Finish(digest, 0);
    return digest;
  }

  /**
   * Tops up a partial buffer first, hashes whole 64-byte blocks straight from data, and keeps the
   * remainder. Example: 60 buffered plus 10 new fills 4, hashes the block and keeps 6.
   */
  private final void sha1Update(byte[] data, int offset, int length)
  {
    if (sha1BufferLength > 0) {
      int free = 64 - sha1BufferLength;
      if (length >= free) {
        System.arraycopy(data, offset, sha1Buffer, sha1BufferLength, free);
        sha1Transform(sha1Buffer, 0);
        sha1BufferLength = 0;
        offset += free;
        length -= free;
      }
    }
    while (length >= 64) {
      sha1Transform(data, offset);
      offset += 64;
      length -= 64;
    }
    System.arraycopy(data, offset, sha1Buffer, sha1BufferLength, length);

    sha1BufferLength += length;
  }

  /**
   * Returns null until startup completes, or when the display shows nothing.
   */
  public static Displayable getCurrentDisplayable()
  {
    return Display.getDisplay(midlet).getCurrent() == null ? null :
      startupStage < 1 ? null : Display.getDisplay(midlet).getCurrent();
  }

  private void markStarted()
  {
    startupStage++;
  }

  /**
   * Reads 4 bytes big-endian, masking each so signed bytes do not spread their sign.
   */
  private static int readInt(byte[] buffer, int offset)
  {
    return (buffer[offset] & 0xFF) << 24 | (buffer[(offset + 1)] & 0xFF) << 16 | (buffer[(offset + 2)] & 0xFF) << 8 | buffer[(offset + 3)] & 0xFF;
  }

  // Decrypts a versioned, SHA-1 verified RC4 block
  private byte[] decryptBlock(byte[] key, byte[] block)
  {
    // Block layout: version byte, 7 header bytes, then encrypted data. The RC4 key is the SHA-1 of
    // header bytes 1-7 and key. The last 20 plaintext bytes must equal the SHA-1 of the 8 header
    // bytes and the rest of the plaintext. Plaintext starts with the result size and a marker of
    // -1. Example: a 100-byte block gives 92 plaintext bytes, a hash over 72 and 64 payload bytes.
    // Any mismatch throws IllegalArgumentException.
    int length = block.length;

    if (length >= 36 && block[0] == formatVersion) {
      sha1Reset();
      sha1Update(block, 1, 7);

      sha1Update(key, 0, key.length);

      rc4Init(sha1Digest());

      byte[] plain = new byte[length - 8];

      rc4Crypt(block, 8, plain, 0, length - 8);

      sha1Reset();

      sha1Update(block, 0, 8);

      sha1Update(plain, 0, length - 28);

      byte[] digest = sha1Digest();

      for (int j = 0; j < 20; j++) {
        if (digest[j] != plain[(length - 28 + j)]) {
          throw new IllegalArgumentException();
        }
      }
      int size = readInt(plain, 0);

      int marker = readInt(plain, 4);

      byte[] result = new byte[size];

      if (marker == -1) {
        System.arraycopy(plain, 8, result, 0, length - 36);
        return result;
      }
      throw new IllegalArgumentException();
    }
    throw new IllegalArgumentException();
  }

  /**
   * Builds a 16-byte key from two decoded strings and decrypts keyBuffer; any failure gives null.
   */
  private byte[] decryptData()
  {
    try {
      byte[] key = new byte[16];

      System.arraycopy(decodeString("524gfba1").getBytes(), 0, key, 0, 8);
      System.arraycopy(decodeString("31gba8?8").getBytes(), 0, key, 8, 8);
      return decryptBlock(key, keyBuffer);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Replaces keyBuffer with the decrypted data, turns its first 80 bytes into 20 decimal strings,
   * and decodes the rest as licenseImage. Any failure, including a null result, destroys the
   * MIDlet.
   */
  private void loadSplash()
  {
    try
    {
      keyBuffer = decryptData();

      int offset = 0;
      for (int i = 0; i < keyImages.length; i++) {
        keyImages[i] = "" + ((keyBuffer[offset] & 0xFF) << 24 | (keyBuffer[(offset + 1)] & 0xFF) << 16
                | (keyBuffer[(offset + 2)] & 0xFF) << 8 | keyBuffer[(offset + 3)] & 0xFF);
        offset += 4;
      }
      licenseImage = Image.createImage(keyBuffer, 80, keyBuffer.length - 80);
      keyBuffer = null;

      if (licenseImage == null) midlet.notifyDestroyed();
    }
    catch (Exception e)
    {
      keyBuffer = null;
      midlet.notifyDestroyed();
    }
  }

  /**
   * Draws text with a 1 px black outline by four offset copies, then the white text on top.
   */
  private static final void DrawEffect(Graphics g, String text, int x, int y)
  {
    g.setColor(0);
    g.drawString(text, x, y - 1, 20);

    g.drawString(text, x - 1, y, 20);

    g.drawString(text, x + 1, y, 20);

    g.drawString(text, x, y + 1, 20);

    g.setColor(16777215);
    g.drawString(text, x, y, 20);
  }

  /**
   * Requires the owner to be a GameMIDlet; its initGame then startGame run on the startup thread.
   */
  public void loadMidletResources()
    throws Exception
  {
    ((GameMIDlet)midlet).initGame();
    ((GameMIDlet)midlet).startGame();
  }

  private void updateSplash()
  {
  }

  /**
   * Startup constructor: 64 ms steps for 2048 ms, decryption before the canvas is shown, then
   * makes it current.
   */
  public GameCanvas(MIDlet owner) {
    splashDelay = 64;
    splashDuration = 2048L;
    splashElapsed = 0L;
    midlet = owner;
    loadSplash();
    Display.getDisplay(midlet).setCurrent(this);
  }

  public void startThread() {
    new Thread(this).start();
  }

  /**
   * Compares licenseCheck3 with the hash of keyImages[3] minus splashElapsed, left at 2048 by the
   * startup loop, and returns true when they differ; the two methods below do the same for entries
   * 17 and 16.
   */
  public static boolean isOK()
  {
    return licenseCheck3 != hashString(keyImages[3]) - splashElapsed;
  }

  public static boolean isValidMID()
  {
    return licenseCheck17 != hashString(keyImages[17]) - splashElapsed;
  }

  public static boolean isValidCanvas()
  {
    return licenseCheck16 != hashString(keyImages[16]) - splashElapsed;
  }
}
