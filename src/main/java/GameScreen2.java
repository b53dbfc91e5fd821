/*
 * Runs the in-game screen of a three-level side-scrolling platform game: it loads packed images,
 * builds each room from Level data, and on every play tick moves the player, resolves sword,
 * special-attack and contact hits, updates the enemies or the room's boss, and switches rooms when
 * the player stands on exit tiles. One static byte state decides what update, paint and keyPressed
 * do, moving among the loading bar, a screen wipe, story text, play, game over, message popups and
 * an Overlay panel; startTransition always goes through the wipe state first. A pressed key is
 * stored in pendingKey and replayed on each play tick, through the handler for the player's
 * current action, until the key is released. The camera offsets from setCamera shift the
 * prerendered room image and everything drawn over it, and static helpers wrap and colour text,
 * draw gradient panels and fade popup text in.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 implements Screen {
  /**
   * Shared by every instance and by the static drawing helpers; drawSoftKeys and resetClip fill it
   * from GameMidlet.gameScreen when it is still null.
   */
  static GameScreen midlet;
  /**
   * The single instance handed out by getInstance; the public constructor does not register itself
   * here.
   */
  static GameScreen2 instance = null;
  /**
   * Life removed per contact in checkPlayerHit and checkSpriteHit; each touching enemy subtracts
   * it again, so two overlapping enemies remove 30 in one tick.
   */
  int hitDamage = 15;
  boolean ready = false;

  /**
   * Return codes of collideWall and collideBar, also compared with Creature.kind; checkSpriteHit
   * casts a sprite whose kind equals kindTwo to TimedSprite, so only TimedSprite objects may carry
   * that kind.
   */
  final byte kindNone = 0;
  final byte kindOne = 1;
  final byte kindTwo = 2;

  Random random = new Random();

  /**
   * Static so the static helpers such as drawSoftKeys and paintMessage can read it. It starts at
   * -1, which paint and update treat as doing nothing until init calls beginLoading.
   */
  static byte state = -1;

  /**
   * Values of state. STATE_UNUSED only selects Overlay.paint in paint; update and keyPressed have
   * no branch for it.
   */
  static final byte STATE_PLAY = 0;
  static final byte STATE_LOADING = 1;
  static final byte STATE_WIPE = 2;
  static final byte STATE_STORY = 3;
  static final byte STATE_GAME_OVER = 4;
  static final byte STATE_MESSAGE = 5;
  static final byte STATE_MESSAGE_QUEUE = 6;
  static final byte STATE_UNUSED = 7;
  static final byte STATE_PANEL = 8;

  int spareCounter = 0;
  /**
   * Counts update ticks inside STATE_WIPE; update leaves the wipe once it passes 5, and the
   * paintWipe methods scale their bars by it.
   */
  byte wipeStep = 0;
  /**
   * State to enter after the wipe; update acts only on STATE_PLAY, STATE_STORY and
   * STATE_GAME_OVER, and any other value leaves the screen in the wipe.
   */
  int pendingState = -1;
  /**
   * Picked at random by startTransition; 0, 1 and 2 select the vertical-strip, horizontal-strip
   * and closing-sides wipe.
   */
  byte wipeKind;

  public static final byte DEFAULT_DELAY = 30;

  public static final byte KIND_0 = 0;
  public static final byte KIND_1 = 1;
  public static final byte KIND_2 = 2;
  public static final byte KIND_3 = 3;
  public static final byte KIND_4 = 4;
  public static final byte SLOT_0 = 0;
  public static final byte SLOT_1 = 1;
  public static final byte SLOT_2 = 2;
  public static final byte SLOT_3 = 3;

  /**
   * Body height and width in pixels for each action, indexed by player.state 0 to 8. They match
   * the frame sizes in paintPlayer; state 2, for example, is 26 wide and 25 high like the crouch
   * frame. The hit boxes are built from them.
   */
  final byte[] yOffsets = {33, 33, 25, 32, 31, 32, 37, 37, 32};
  final byte[] xOffsets = {26, 26, 26, 24, 31, 24, 26, 26, 24};

  /**
   * Action codes held in player.state; handleKey, paintPlayer, keyReleased and the offset tables
   * use the raw numbers 0 to 8 in this order.
   */
  public static final byte ACTION_STAND = 0;
  public static final byte ACTION_RUN = 1;
  public static final byte ACTION_CROUCH = 2;
  public static final byte ACTION_JUMP = 3;
  public static final byte ACTION_CLIMB = 4;
  public static final byte ACTION_FALL = 5;
  public static final byte ACTION_HANG = 6;
  public static final byte ACTION_HANG_MOVE = 7;
  public static final byte ACTION_LAND = 8;
  public static final byte JUMP_LENGTH = 20;
  public static final byte STAND_FRAMES = 7;
  public static final byte LAST_ACTION = 8;
  public static final int FULL_PROGRESS = 100;

  Image imgLevel;
  Image imgPlayerBase;
  Image imgCrouch;
  Image imgJump;
  Image imgSword;
  Image[] imgClimb;
  Image imgHang;
  Image[] imgWalkers;
  Image[] imgJumpers;
  Image[] imgFlyers;
  Image[] imgCoins;
  Image[] imgBoss;
  Image imgStar;
  Image imgBonusIcons;
  Image imgHud;
  Image imgBadge;
  public Image imgDart;
  Image imgMarkers;
  Image imgPortrait;
  Image imgScoreBox;
  Image imgDigits;
  Image imgTarget;
  Image imgFx;
  Image imgMenuButtons;
  Image imgSoundToggle;
  Image imgCursor;
  Image imgTiles;
  Image[] imgSheet;
  Image imgStoryBar;
  Image imgGameOver;

  boolean paused = false;
  byte menuIndex = 0;
  Player player;
  Level level;
  int cameraX = 0;
  int cameraY = 0;
  int screenX = 0;
  int screenY = 0;
  /**
   * Field initializers run before the constructor body, so the static midlet must already be set
   * when the first instance is built. The margin is where setCamera starts scrolling: on a
   * 176-px-wide screen it is (176 - 20) >> 1 = 78. resetLevel computes both margins again.
   */
  int marginX = midlet.getWidth() - 20 >> 1;
  int marginY = midlet.getHeight() - 20 >> 1;
  /**
   * Enemies of the current room. In the boss rooms, index 0 holds the boss, which the combat code
   * casts to Shooter, Turret or Boss according to levelIndex.
   */
  Creature[] sprites;
  /**
   * Pickups of the current room, rebuilt by createBonuses on every room load; each reachable room
   * needs a case there, because the update and paint loops read bonuses.length.
   */
  Chaser[] bonuses;
  long score = 0L;
  byte roomIndex = 0;
  /**
   * Selects the boss branch in updateGame, paintGame and the hit checks; cleared on reset and on
   * level change.
   */
  boolean inCombat = false;
  DirectGraphics directGraphics = null;
  /**
   * Set by collideSolid when a probe reaches the last map row and by handleQuestionKey when a
   * continue is declined; the next play tick starts the game-over wipe, and the player is no
   * longer painted.
   */
  boolean fellOff = false;
  /**
   * When set, the next play tick calls advanceLevel instead of updating the room.
   */
  boolean levelEnding = false;
  public byte levelIndex = 1;
  /**
   * Frame counter shared with the static helpers; the update paths wrap it to 0 once it passes
   * 1000, and animations pick frames with forms such as tick / 4 % 2.
   */
  static int tick = 0;
  // -99 means that no key is held
  public int pendingKey = -99;
  /**
   * Story text for each levelIndex from 1 to 3; '&' marks forced line breaks for the wrapper
   * called in loadLevelImages.
   */
  String[] levelTitles = {
    "Ниндзя умеет всё!&Выполняет самые сложные задания! &Он великолепный шпион & и знает своё дело&как никто другой!",
    "В миссии есть&двери, по которым&легче пройти и& Получить некоторые&Способности.",
    "Миссия на заводе.&Считается одной&из сложных &даже для&лучшего ниндзя"
  };
  /**
   * Wrapped lines of the current level's story; STATE_STORY shows the line at messageIndex, and
   * each key press moves on by one.
   */
  Vector messageLines = null;
  int messageIndex = 0;
  /**
   * Ticks spent in STATE_GAME_OVER, capped at 60. Keys are accepted and the cursor is drawn only
   * once it reaches 60, and the game-over drop stops moving from 46.
   */
  byte waitTicks = 0;
  /**
   * Vertical position and speed of the game-over image in 1/32 pixel, advanced by paintGameOver on
   * each paint.
   */
  int scrollY;
  int scrollSpeed;

  static Image imgMiddle = null;
  static Image imgSmall = null;
  static Image imgLeftButton = null;
  static Image imgRight = null;
  static Image imgFinger = null;
  static Image imgButtons = null;
  static Image imgUpDown = null;
  /**
   * Current text colour. applyColorTag changes it, and it stays set after drawText returns, so a
   * later call starts in the last tag's colour.
   */
  static int textColor = 0x00FFFFFF;
  /**
   * Text of the popup shown by paintMessage; currentLines caches its wrapped lines and has to be
   * cleared whenever the text changes.
   */
  static String currentText = null;
  static String[] currentLines = null;
  static String infoText = null;

  /**
   * Loading bar scale: beginLoading sets loadMax to 100 and loadProgress to 0, and advanceLoading
   * adds to loadProgress and clamps it.
   */
  int loadMax = 0;
  int loadProgress = 0;
  /**
   * Colour of the popup text, raised by brighten until all three channels reach 255, which
   * isFadeDone reports.
   */
  static int fadeR = 0;
  static int fadeG = 0;
  static int fadeB = 0;

  /**
   * Pending messages for STATE_MESSAGE_QUEUE; null while no queue is running, which tells
   * showMessage to save the current state first.
   */
  Vector messageQueue = null;
  Vector stateStack = new Vector();
  int messageTicks = 0;
  /**
   * State to return to after a question popup opened by showQuestion.
   */
  static byte savedState;
  boolean exitRequested = false;

  /**
   * Tile map layout for paintTiledBackground: the map size in tiles, the centring offsets it
   * computes, the start tile of the wrap and the prebuilt mapImage covering tilesAcross by
   * tilesDown tiles.
   */
  int mapCols;
  int mapRows;
  static int tileWidth = 16;
  static int tileHeight = 16;
  int offsetX = 0;
  int offsetY = 0;
  int startCol = 0;
  int startRow = 0;
  Image mapImage = null;
  int tilesAcross;
  int tilesDown;

  /**
   * Creates the instance on the first call only; later calls ignore their argument and return the
   * same object.
   */
  public static GameScreen2 getInstance(GameScreen midlet)
  {
    if(instance == null)
      instance = new GameScreen2(midlet);
    return instance;
  }

  /**
   * Stores the screen in the static field, so every instance and the static helpers use the one
   * most recently passed.
   */
  public GameScreen2(GameScreen midlet)
  {
    this.midlet = midlet;
  }
  
  /**
   * Drops the references to the images, room data and sprites so their memory can be reclaimed;
   * imgSheet, imgGameOver, the player and the static button images are kept. Because imgClimb is
   * set to null, the next init reads the climbing frames again.
   */
  public void release()
  {
    imgLevel = null;
    imgPlayerBase = null;
    imgCrouch = null;
    imgJump = null;
    imgSword = null;
    imgClimb = null;
    imgHang = null;
    imgWalkers = null;
    imgFlyers = null;
    imgCoins = null;
    imgJumpers = null;
    imgBoss = null;
    imgStar = null;
    imgBonusIcons = null;
    imgHud = null;
    imgBadge = null;
    imgDart = null;
    imgMarkers = null;
    imgPortrait = null;
    imgScoreBox = null;
    imgDigits = null;
    imgTarget = null;
    imgFx = null;
    imgMenuButtons = null;
    imgSoundToggle = null;
    imgCursor = null;
    imgTiles = null;
    imgStoryBar = null;
    level = null;
    sprites = null;
    bonuses = null;
    directGraphics = null;
    
    // Asks the VM to collect now that the images are unreferenced.
    System.gc();
  }

  /**
   * Loads the shared and player images, then the level 1 images, and resets the room. The loading
   * bar goes through seven steps of 10 and a final jump to 100, so it is repainted while the
   * blocking reads run. It ends in the story state after a wipe.
   */
  public void init()
  {
    beginLoading();
    levelIndex = 1;
    
    // Each loadImageFromStream call takes its image from the same open stream in turn, so the
    // order of the calls below has to match the order of the images in the resource.
    InputStream is = getClass().getResourceAsStream("/a0.r");
    
    imgSheet = new Image[1];
    imgSheet[0] = midlet.midlet.loadImageFromStream(imgSheet[0],is);
    imgStoryBar = midlet.midlet.loadImageFromStream(imgStoryBar,is);
    imgSoundToggle = midlet.midlet.loadImageFromStream(imgSoundToggle,is);
    imgScoreBox = midlet.midlet.loadImageFromStream(imgScoreBox,is);
    imgDigits = midlet.midlet.loadImageFromStream(imgDigits,is);
    // advanceLoading repaints and services the repaint at once, so the bar moves even though this
    // method does not return in between.
    advanceLoading(10, false);
    imgCursor = midlet.midlet.loadImageFromStream(imgCursor,is);
    imgBonusIcons = midlet.midlet.loadImageFromStream(imgBonusIcons,is);
    imgMarkers = midlet.midlet.loadImageFromStream(imgMarkers,is);
    imgMenuButtons = midlet.midlet.loadImageFromStream(imgMenuButtons,is);
    imgGameOver = midlet.midlet.loadImageFromStream(imgGameOver,is);
    imgBadge = midlet.midlet.loadImageFromStream(imgBadge,is);
    advanceLoading(10, false);
    imgPortrait = midlet.midlet.loadImageFromStream(imgPortrait,is);
    imgHud = midlet.midlet.loadImageFromStream(imgHud,is);
    imgFx = midlet.midlet.loadImageFromStream(imgFx,is);
    imgStar = midlet.midlet.loadImageFromStream(imgStar,is);
    advanceLoading(10, false);
    try
    {
      is.close();
    }catch(IOException e){}
    is = getClass().getResourceAsStream("/player.r");

    imgCrouch = midlet.midlet.loadImageFromStream(imgCrouch,is);
    advanceLoading(10, false);
    imgPlayerBase = midlet.midlet.loadImageFromStream(imgPlayerBase,is);
    imgSword = midlet.midlet.loadImageFromStream(imgSword,is);
    imgJump = midlet.midlet.loadImageFromStream(imgJump,is);
    imgHang = midlet.midlet.loadImageFromStream(imgHang,is);
    // Two images are read, one for each facing, used as imgClimb[player.mode] in paintPlayer; they
    // are read only while the array is missing.
    if(imgClimb == null)
    {
      imgClimb = new Image[2];
      imgClimb[0] = midlet.midlet.loadImageFromStream(imgClimb[0], is);
      imgClimb[1] = midlet.midlet.loadImageFromStream(imgClimb[1], is);
    }
    
    try
    {
      is.close();
    }
    catch (IOException e)
    {}
    advanceLoading(10, false);
    loadLevelImages(levelIndex);
    
    advanceLoading(10, false);
    
    // resetLevel needs imgSheet and the level's enemy images, because createSprites hands them to
    // every sprite it builds.
    resetLevel();
    
    advanceLoading(10, false);

    player.blink();
    
    // Starts sound track 1 only when sound is on; the pause menu and game over stop the same
    // track.
    if (midlet.midlet.soundEnabled)
      midlet.resources.play((byte)1);

    advanceLoading(10, true);

    startTransition(STATE_STORY);
  }
    
  /**
   * Puts every play field back to its start value, builds a fresh Player and Level, and loads room
   * 0 of the current levelIndex. The score restarts at 0 here, while advanceLevel keeps it.
   */
  void resetLevel()
  {
    stateStack.removeAllElements();
    paused = false;
    menuIndex = 0;
    player = null;
    level = null;
    cameraX = 0;
    cameraY = 0;
    screenX = 0;
    screenY = 0;
    marginX = midlet.getWidth()-20 >> 1;
    marginY = midlet.getHeight()-20 >> 1;
    sprites = null;
    bonuses = null;
    score = 0L;
    roomIndex = 0;
    inCombat = false;
    directGraphics = null;
    fellOff = false;
    levelEnding = false;
    waitTicks = 0;
    scrollSpeed = 0;
    scrollY = 0;
    tick = 0;
    pendingKey = -99;
    player = new Player(this);
    fellOff = false;
    // level was set to null above, so a new Level is made here; loadLevel sets the camera again
    // once the room is loaded.
    if (level == null)
      level = new Level(this);
    setCamera(player.posX, player.posY);
    
    loadLevel(roomIndex);
  }
  
  /**
   * Renders the whole room once into an offscreen image the size of the level in pixels, 16 by 16
   * per tile, so paintGame and the story screen can draw it with one drawImage at the camera
   * offset. An Exception from createImage or drawing is swallowed, and imgLevel stays null when
   * createImage itself failed.
   */
  void buildLevelImage()
  {
    try
    {
      imgLevel = Image.createImage(level.widthPx, level.heightPx);
      Graphics g = imgLevel.getGraphics();
      int oldColor = g.getColor();
      
      g.setColor(0,0,0);
      g.fillRect(0,0,level.widthPx, level.heightPx);
    
      g.setColor(oldColor);
      
      for(int j = 0; j < level.rows; j++ )
      {
        for( int k = 0; k < level.cols; k++ )
        {
          // The tile at row j and column k lands at x = k * 16, y = j * 16, so tile 3 of row 2 is
          // drawn at (48, 32), using the value in level.tiles as the frame number.
          GameMidlet.drawFrame( g, imgTiles, k*16, j*16, 16, 16, level.tiles[j][k]);
        }
      }
    }
    catch(Exception e){}
  }

  /**
   * Frees the previous level's enemy and tile images before reading the new ones, so both sets are
   * not held at once, then wraps that level's story for STATE_STORY. A levelIndex outside 1 to 3
   * fails at the levelTitles lookup.
   */
  void loadLevelImages( byte leveLindex )
  {
    imgTiles = null;
    imgWalkers = null;
    imgJumpers = null;
    imgFlyers = null;
    imgCoins = null;
    imgBoss = null;
    
    System.gc();
    
    messageLines = null;
    
    String currentTitle = levelTitles[leveLindex - 1];

    // Wraps to 100 px with the GameMidlet helper, whose result must be a Vector, and restarts the
    // story at its first line.
    messageLines = GameMidlet.wrapText(currentTitle, 100, GameScreen.font);
    messageIndex = 0;        

    InputStream is = null;

    switch ( leveLindex )
    {
        case 1:
        {
            is = getClass().getResourceAsStream("/level1.r");
            imgTiles = midlet.midlet.loadImageFromStream(imgTiles,is);
            imgWalkers = new Image[1];
            imgWalkers[0] = midlet.midlet.loadImageFromStream(imgWalkers[0],is);
            imgFlyers = new Image[1];
            imgFlyers[0] = midlet.midlet.loadImageFromStream(imgFlyers[0],is);
            imgCoins = new Image[1];
            imgCoins[0] = midlet.midlet.loadImageFromStream(imgCoins[0],is);
            imgJumpers = new Image[1];
            imgJumpers[0] = midlet.midlet.loadImageFromStream(imgJumpers[0],is);
            imgBoss = new Image[2];
            // Index 1 is read before index 0; the stream order decides which frame set lands in
            // each slot.
            imgBoss[1] = midlet.midlet.loadImageFromStream(imgBoss[1],is);
            imgBoss[0] = midlet.midlet.loadImageFromStream(imgBoss[0],is);

            try
            {
              is.close();
            }
            catch (IOException e){}
            break;
        }
        case 2:
        {
            is = getClass().getResourceAsStream("/level2.r");
            imgTiles = midlet.midlet.loadImageFromStream(imgTiles,is);
            imgWalkers = new Image[1];
            imgWalkers[0] = midlet.midlet.loadImageFromStream(imgWalkers[0],is);
            imgFlyers = new Image[1];
            imgFlyers[0] = midlet.midlet.loadImageFromStream(imgFlyers[0],is);
            imgCoins = new Image[1];
            imgCoins[0] = midlet.midlet.loadImageFromStream(imgCoins[0],is);
            imgJumpers = new Image[1];
            imgJumpers[0] = midlet.midlet.loadImageFromStream(imgJumpers[0],is);
            imgBoss = new Image[2];
            imgBoss[1] = midlet.midlet.loadImageFromStream(imgBoss[1],is);
            imgBoss[0] = midlet.midlet.loadImageFromStream(imgBoss[0],is);

            try
            {
              is.close();
            }
            catch (IOException e){}
            break;
        }
        case 3:
        {
            is = getClass().getResourceAsStream("/level3.r");

            imgTiles = midlet.midlet.loadImageFromStream(imgTiles,is);
            imgWalkers = new Image[1];
            imgWalkers[0] = midlet.midlet.loadImageFromStream(imgWalkers[0],is);
            imgFlyers = new Image[1];
            imgFlyers[0] = midlet.midlet.loadImageFromStream(imgFlyers[0],is);
            imgCoins = new Image[1];
            imgCoins[0] = midlet.midlet.loadImageFromStream(imgCoins[0],is);
            imgJumpers = new Image[1];
            imgJumpers[0] = midlet.midlet.loadImageFromStream(imgJumpers[0],is);
            // Only level 3 carries this extra image, read before the boss frames; paintBossArms
            // draws arms of type 0 with it.
            imgTarget = midlet.midlet.loadImageFromStream(imgTarget,is);
            imgBoss = new Image[2];
            imgBoss[1] = midlet.midlet.loadImageFromStream(imgBoss[1],is);
            imgBoss[0] = midlet.midlet.loadImageFromStream(imgBoss[0],is);

            try
            {
              is.close();
            }
            catch (IOException e){}
            break;
        }
    }
  }
    
  /**
   * Loads one room of the current level: drops the old room image and sprites, reads the room
   * data, puts the player at the room start, rebuilds enemies and pickups, centres the camera on
   * the player and prerenders the room. Every room switch, reset and level change ends here.
   */
  void loadLevel(byte roomIndex)
  {
    imgLevel = null;
    sprites = null;
    bonuses = null;
    System.gc();
    
    // The lines below read startX, startY and the level size, so Level.load has to set them for
    // this room first.
    level.load(levelIndex, roomIndex);
    
    player.posX = level.startX;
    player.posY = level.startY;
    // Every room starts in ACTION_FALL, so the fall key handler and the fall frames apply until
    // Player changes the action.
    player.state = 5;
    
    createSprites(roomIndex);
    createBonuses(roomIndex);
    setCamera(player.posX, player.posY);
    buildLevelImage();
  }
  
  /**
   * Places the room's pickups at fixed world positions, chosen first by levelIndex and then by
   * room. The kind comes from GameMidlet.nextRandom(random, 7), except in the last room of level
   * 3, which always gets kind 4; checkBonusPickup turns kinds 0 and 1 into energy and life and any
   * other kind into the special attack.
   */
  void createBonuses(int roomIndex)
  {
    bonuses = null;
    switch (levelIndex)
    {
      case 1:
        switch (roomIndex)
        {
          case 0:
            bonuses = new Chaser[5];
            bonuses[0] = new Chaser(this, 50, 96, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[1] = new Chaser(this, 192, 30, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[2] = new Chaser(this, 580, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[3] = new Chaser(this, 980, 110, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[4] = new Chaser(this, 768, 110, (byte)GameMidlet.nextRandom(random, 7));
            break;
          case 1:
            bonuses = new Chaser[5];
            bonuses[0] = new Chaser(this, 128, 128, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[1] = new Chaser(this, 208, 256, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[2] = new Chaser(this, 144, 288, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[3] = new Chaser(this, 144, 288, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[4] = new Chaser(this, 112, 496, (byte)GameMidlet.nextRandom(random, 7));
            break;
          case 2:
            // Boss rooms hold a single pickup.
            bonuses = new Chaser[1];
            bonuses[0] = new Chaser(this, 128, 96, (byte)GameMidlet.nextRandom(random, 7));
            break;
        }
        
        break;
      case 2:
        switch (roomIndex)
        {
          case 0:
            bonuses = new Chaser[5];
            bonuses[0] = new Chaser(this, 96, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[1] = new Chaser(this, 150, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[2] = new Chaser(this, 416, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[3] = new Chaser(this, 480, 112, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[4] = new Chaser(this, 560, 30, (byte)GameMidlet.nextRandom(random, 7));
            break;
          case 1:
            bonuses = new Chaser[6];
            bonuses[0] = new Chaser(this, 120, 96, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[1] = new Chaser(this, 320, 96, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[2] = new Chaser(this, 480, 96, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[3] = new Chaser(this, 560, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[4] = new Chaser(this, 800, 96, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[5] = new Chaser(this, 900, 112, (byte)GameMidlet.nextRandom(random, 7));
            break;
          case 2:
            bonuses = new Chaser[5];
            bonuses[0] = new Chaser(this, 128, 80, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[1] = new Chaser(this, 336, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[2] = new Chaser(this, 640, 112, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[3] = new Chaser(this, 720, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[4] = new Chaser(this, 400, 80, (byte)GameMidlet.nextRandom(random, 7));
            break;
          case 3:
            bonuses = new Chaser[5];
            bonuses[0] = new Chaser(this, 128, 80, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[1] = new Chaser(this, 336, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[2] = new Chaser(this, 640, 112, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[3] = new Chaser(this, 720, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[4] = new Chaser(this, 400, 80, (byte)GameMidlet.nextRandom(random, 7));
            break;
          case 4:
            bonuses = new Chaser[1];
            bonuses[0] = new Chaser(this, 128, 96, (byte)GameMidlet.nextRandom(random, 7));
          break;
        }
        
        break;
      case 3:
        switch (roomIndex)
        {
          case 0:
            bonuses = new Chaser[5];
            bonuses[0] = new Chaser(this, 50, 96, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[1] = new Chaser(this, 210, 30, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[2] = new Chaser(this, 580, 48, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[3] = new Chaser(this, 1000, 110, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[4] = new Chaser(this, 800, 110, (byte)GameMidlet.nextRandom(random, 7));
            break;
          case 1:
            bonuses = new Chaser[3];
            bonuses[0] = new Chaser(this, 128, 128, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[1] = new Chaser(this, 208, 256, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[2] = new Chaser(this, 112, 510, (byte)GameMidlet.nextRandom(random, 7));
            break;
          case 2:
            bonuses = new Chaser[3];
            bonuses[0] = new Chaser(this, 80, 30, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[1] = new Chaser(this, 224, 30, (byte)GameMidlet.nextRandom(random, 7));
            bonuses[2] = new Chaser(this, 432, 64, (byte)GameMidlet.nextRandom(random, 7));
            break;
          case 3:
            bonuses = new Chaser[1];
            // Fixed kind 4 instead of a random one.
            bonuses[0] = new Chaser(this, 128, 96, (byte)4);
          break;
        }
        
        break;
    }
  }

  /**
   * Builds the enemy list of a room from literal positions and frame sizes, taking the frame
   * arrays that loadLevelImages just loaded, so it must run after it. Each boss room has exactly
   * one entry, the boss, at index 0.
   */
  void createSprites(int roomIndex)
  {
    sprites = null;
    switch (levelIndex)
    {
      case 1:
        switch (roomIndex)
        {
          case 0:
            sprites = new Creature[15];
            // All TimedSprite enemies share imgSheet, loaded once in init, with 38 by 48 frames.
            sprites[0] = new TimedSprite(this, (byte)0, 208, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[1] = new TimedSprite(this, (byte)0, 400, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[2] = new TimedSprite(this, (byte)0, 512, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)100);
            sprites[3] = new TimedSprite(this, (byte)0, 640, 112, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[4] = new TimedSprite(this, (byte)0, 800, 144, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)60);
            sprites[5] = new Creature(this, (byte)1, 80, 50, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[6] = new Creature(this, (byte)1, 176, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[7] = new Creature(this, (byte)1, 256, 50, imgFlyers, (byte)23, (byte)33, (byte)2, (byte)4, (byte)0);
            sprites[8] = new Creature(this, (byte)1, 480, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[9] = new Creature(this, (byte)1, 528, 50, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[10] = new Creature(this, (byte)1, 640, 50, imgFlyers, (byte)23, (byte)33, (byte)2, (byte)4, (byte)0);
            sprites[11] = new Creature(this, (byte)1, 976, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[12] = new Creature(this, (byte)1, 1150, 50, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[13] = new HoverMonster(this, (byte)1, 600, 50, imgCoins, (byte)25, (byte)25, (byte)2, (byte)1, (byte)2, (byte)0);
            sprites[14] = new Creature(this, (byte)1, 848, 50, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            break;
          case 1:
            sprites = new Creature[9];
            sprites[0] = new TimedSprite(this, (byte)0, 144, 560, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)40);
            sprites[1] = new TimedSprite(this, (byte)0, 90, 432, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)70);
            sprites[2] = new TimedSprite(this, (byte)0, 192, 304, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[3] = new TimedSprite(this, (byte)0, 100, 64, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[4] = new HoverMonster(this, (byte)1, 100, 600, imgCoins, (byte)25, (byte)25, (byte)2, (byte)1, (byte)2, (byte)0);
            sprites[5] = new Creature(this, (byte)1, 176, 608, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[6] = new Creature(this, (byte)1, 170, 384, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[7] = new Creature(this, (byte)1, 128, 224, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[8] = new Creature(this, (byte)1, 128, 144, imgFlyers, (byte)23, (byte)33, (byte)2, (byte)4, (byte)0);
            break;
          case 2:
            sprites = new Creature[1];
            // Level 1 boss room: a Shooter at index 0, which checkPlayerHit, handlePlayerAttacks
            // and paintBoss1 cast to Shooter.
            sprites[0] = new Shooter(this, (byte)1, 200, 159, imgBoss, (byte)44, (byte)72, (byte)2, (byte)1, 100, (byte)0);
            break;
        }
        break;
      case 2:
        switch (roomIndex)
        {
          case 0:
            sprites = new Creature[13];
            sprites[0] = new TimedSprite(this, (byte)0, 192, 64, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[1] = new TimedSprite(this, (byte)0, 112, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)40);
            sprites[2] = new TimedSprite(this, (byte)0, 240, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)40);
            sprites[3] = new TimedSprite(this, (byte)0, 416, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[4] = new Creature(this, (byte)1, 90, 160, imgFlyers, (byte)30, (byte)34, (byte)2, (byte)4, (byte)0);
            sprites[5] = new Creature(this, (byte)1, 270, 160, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)1, (byte)0);
            sprites[6] = new Creature(this, (byte)1, 400, 70, imgFlyers, (byte)30, (byte)34, (byte)2, (byte)4, (byte)0);
            sprites[7] = new Creature(this, (byte)1, 448, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[8] = new Creature(this, (byte)1, 300, 160, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[9] = new Creature(this, (byte)1, 640, 50, imgFlyers, (byte)30, (byte)34, (byte)2, (byte)4, (byte)0);
            sprites[10] = new Creature(this, (byte)1, 976, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[11] = new Creature(this, (byte)1, 30, 160, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[12] = new HoverMonster(this, (byte)1, 120, 70, imgCoins, (byte)24, (byte)24, (byte)2, (byte)1, (byte)2, (byte)0);
            break;
          case 1:
            sprites = new Creature[13];
            sprites[0] = new TimedSprite(this, (byte)0, 336, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[1] = new TimedSprite(this, (byte)0, 196, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)60);
            sprites[2] = new TimedSprite(this, (byte)0, 736, 128, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[3] = new TimedSprite(this, (byte)0, 960, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[4] = new Creature(this, (byte)1, 50, 140, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[5] = new Creature(this, (byte)1, 320, 140, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[6] = new Creature(this, (byte)1, 320, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[7] = new Creature(this, (byte)1, 470, 50, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[8] = new Creature(this, (byte)1, 470, 130, imgFlyers, (byte)30, (byte)34, (byte)2, (byte)4, (byte)0);
            sprites[9] = new Creature(this, (byte)1, 720, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[10] = new Creature(this, (byte)1, 950, 64, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[11] = new Creature(this, (byte)1, 950, 130, imgFlyers, (byte)30, (byte)34, (byte)2, (byte)4, (byte)0);
            sprites[12] = new HoverMonster(this, (byte)1, 300, 70, imgCoins, (byte)24, (byte)24, (byte)2, (byte)1, (byte)2, (byte)0);
            break;
          case 2:
            sprites = new Creature[8];
            sprites[0] = new TimedSprite(this, (byte)0, 432, 148, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[1] = new TimedSprite(this, (byte)0, 592, 64, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[2] = new TimedSprite(this, (byte)0, 944, 48, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[3] = new HoverMonster(this, (byte)1, 200, 70, imgCoins, (byte)24, (byte)24, (byte)2, (byte)2, (byte)3, (byte)0);
            sprites[4] = new HoverMonster(this, (byte)1, 800, 130, imgCoins, (byte)24, (byte)24, (byte)2, (byte)1, (byte)2, (byte)0);
            sprites[5] = new Creature(this, (byte)1, 320, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[6] = new Creature(this, (byte)1, 592, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[7] = new Creature(this, (byte)1, 784, 48, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            break;
          case 3:
            sprites = new Creature[6];
            sprites[0] = new TimedSprite(this, (byte)0, 368, 96, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[1] = new TimedSprite(this, (byte)0, 816, 96, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[2] = new TimedSprite(this, (byte)0, 960, 48, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[3] = new Creature(this, (byte)1, 352, 96, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[4] = new Creature(this, (byte)1, 832, 96, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[5] = new HoverMonster(this, (byte)1, 800, 130, imgCoins, (byte)24, (byte)24, (byte)2, (byte)1, (byte)2, (byte)0);
            break;
          case 4:
            sprites = new Creature[1];
            // Level 2 boss: a Turret with 76 by 61 frames; paintBoss2 shifts its second frame set
            // 60 px left when its direction is 1.
            sprites[0] = new Turret(this, (byte)0, 200, 159, imgBoss, (byte)76, (byte)61, (byte)2, (byte)1, 100, (byte)0);
            break;
        }
        break;
      case 3:
        switch (roomIndex)
        {
          case 0:
            sprites = new Creature[12];
            sprites[0] = new TimedSprite(this, (byte)0, 224, 144, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[1] = new TimedSprite(this, (byte)0, 688, 160, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[2] = new TimedSprite(this, (byte)0, 960, 144, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)60);
            sprites[3] = new Creature(this, (byte)1, 768, 50, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[4] = new Creature(this, (byte)1, 270, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[5] = new Creature(this, (byte)1, 90, 50, imgFlyers, (byte)23, (byte)33, (byte)2, (byte)4, (byte)0);
            sprites[6] = new Creature(this, (byte)1, 448, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[7] = new Creature(this, (byte)1, 528, 50, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[8] = new Creature(this, (byte)1, 640, 50, imgFlyers, (byte)23, (byte)33, (byte)2, (byte)4, (byte)0);
            sprites[9] = new Creature(this, (byte)1, 976, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[10] = new Creature(this, (byte)1, 1150, 50, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[11] = new HoverMonster(this, (byte)1, 200, 100, imgCoins, (byte)24, (byte)24, (byte)2, (byte)2, (byte)3, (byte)0);
            break;
          case 1:
            sprites = new Creature[10];
            sprites[0] = new TimedSprite(this, (byte)0, 110, 640, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[1] = new TimedSprite(this, (byte)0, 128, 432, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[2] = new TimedSprite(this, (byte)0, 176, 304, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)80);
            sprites[3] = new TimedSprite(this, (byte)0, 110, 64, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)100);
            sprites[4] = new HoverMonster(this, (byte)1, 20, 600, imgCoins, (byte)24, (byte)24, (byte)2, (byte)1, (byte)2, (byte)0);
            sprites[5] = new Creature(this, (byte)1, 70, 608, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[6] = new Creature(this, (byte)1, 144, 400, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[7] = new Creature(this, (byte)1, 96, 240, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[8] = new Creature(this, (byte)1, 100, 130, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[9] = new Creature(this, (byte)1, 120, 64, imgFlyers, (byte)23, (byte)33, (byte)2, (byte)4, (byte)0);
            break;
          case 2:
            sprites = new Creature[6];
            sprites[0] = new TimedSprite(this, (byte)0, 128, 96, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)30);
            sprites[1] = new TimedSprite(this, (byte)0, 320, 112, imgSheet, (byte)38, (byte)48, (byte)3, (byte)3, (byte)2, (byte)50);
            sprites[2] = new Creature(this, (byte)1, 112, 50, imgJumpers, (byte)24, (byte)22, (byte)3, (byte)2, (byte)0);
            sprites[3] = new Creature(this, (byte)1, 320, 50, imgWalkers, (byte)24, (byte)31, (byte)2, (byte)2, (byte)0);
            sprites[4] = new Creature(this, (byte)1, 224, 160, imgFlyers, (byte)23, (byte)33, (byte)2, (byte)4, (byte)0);
            sprites[5] = new HoverMonster(this, (byte)1, 200, 140, imgCoins, (byte)24, (byte)24, (byte)2, (byte)1, (byte)2, (byte)0);
            break;
          case 3:
            sprites = new Creature[1];
            // Level 3 boss: a Boss whose arms are moved in updateBossState and drawn in
            // paintBossArms.
            sprites[0] = new Boss(this, (byte)1, 200, 159, imgBoss, (byte)25, (byte)45, (byte)2, (byte)1, 100, (byte)0);
            break;
        }
        break;
    }
  }
    
  /**
   * Starts a screen wipe: resets its step, remembers the target state and picks one of three wipe
   * kinds. Nothing else changes until update has counted the wipe out, so callers can start one in
   * the middle of an update tick.
   */
  void startTransition(int code)
  {
    wipeStep = 0;
    pendingState = code;
    
    wipeKind = (byte)GameMidlet.nextRandom(random, 3);
    state = STATE_WIPE;
  }
  
  /**
   * Draws the wipe for the current step; a wipeKind outside 0 to 2 draws nothing.
   */
  void paintWipe(Graphics g)
  {
    switch (wipeKind)
    {
      case 0:
        paintWipeVertical(g);
        return;
      case 1:
        paintWipeHorizontal(g);
        return;
      case 2:
        paintWipeSides(g);
        return;
    }
  }
  
  /**
   * Black columns every 10 px that grow 2 px per step; at wipeStep 5 each is 10 px wide and they
   * meet, covering the screen.
   */
  void paintWipeVertical(Graphics g)
  {
    int i = g.getColor();
    g.setColor(0, 0, 0);
    // One more column than width / 10 covers a width that is not a multiple of 10, for example 18
    // columns for 176 px.
    for (int j = 0; j < (midlet.getWidth() / 10 + 1); j++)
      g.fillRect(j * 10, 0, wipeStep * 2, midlet.getHeight());
    g.setColor(i);
  }
  
  void paintWipeHorizontal(Graphics g)
  {
    int i = g.getColor();
    g.setColor(0, 0, 0);
    for (int j = 0; j < (midlet.getHeight() / 10 + 1); j++)
      g.fillRect(0, j * 10, midlet.getWidth(), wipeStep * 2);
    g.setColor(i);
  }
  
  void paintWipeSides(Graphics g)
  {
    int i = g.getColor();
    g.setColor(0, 0, 0);
    // Both edges close in by 18 px per step; at step 5 each side covers 90 px, 180 in all, which
    // fills screens up to 180 px wide.
    g.fillRect(0, 0, wipeStep * 18, midlet.getHeight());
    g.fillRect(midlet.getWidth() - wipeStep * 18, 0, wipeStep * 18, midlet.getHeight());
    g.setColor(i);
  }
  
  /**
   * Moves to the next level. After level 3 it instead hands the score and the congratulation text
   * to the midlet and asks it for state 8. Unlike resetLevel it keeps the score and the Player and
   * only refills life.
   */
  void advanceLevel()
  {
    levelIndex += 1;
    // Levels run from 1 to 3.
    if (levelIndex > 3)
    {
      midlet.score = score;
      midlet.currentText = midlet.congratulationText;
      midlet.pendingState = 8;
      return;
    }
    // The level images are read before beginLoading, so the bar appears only after that read.
    loadLevelImages(levelIndex);
    beginLoading();
  
    paused = false;
    menuIndex = 0;
    roomIndex = 0;
    
    advanceLoading(20, false);

    inCombat = false;
    fellOff = false;
    levelEnding = false;
    advanceLoading(20, false);
    tick = 0;
    pendingKey = -99;
    player.life = player.maxLife;
    advanceLoading(20, false);
    loadLevel(roomIndex);
    advanceLoading(20, true);
    startTransition(STATE_STORY);
  }
  
  /**
   * Tests two boxes for overlap. In a, top is the upper edge; in b, top is the lower edge and top
   * - height the upper one. With a = (10, 20, 8, 8) and b = (14, 40, 16, 16), b spans x 14 to 30
   * and y 24 to 40; a spans x 10 to 18 and y 20 to 28, so both ranges cross and the result is
   * true.
   */
  boolean intersects(Rect a, Rect b)
  {
    int top = b.top - b.height; 
    // True when a lies strictly inside b.
    if ((a.left > b.left) && 
      (a.left + a.width < b.left + b.width) && 
      (a.top > top) && 
      (a.top + a.height < top + b.height))
      return true;
    // Otherwise any strict overlap counts; boxes that only touch along an edge do not.
    if ((a.left < b.left + b.width) && 
      (a.left + a.width > b.left) && 
      (a.top < top + b.height) && 
      (a.top + a.height > top))
      return true;
    return false;
  }
    
  /**
   * True once brighten has pushed all three fade channels to 255.
   */
  static boolean isFadeDone()
  {
    if ((fadeR == 255) && (fadeG == 255) && (fadeB == 255))
      return true;
    else
      return false;
  }
  
  /**
   * Applies the player's special attack to one enemy. Attacks 2, 3, 4 and 6 hit through the boxes
   * in player.parts: outside combat the enemy dies for 130 points, in combat it only takes a hit
   * and scores nothing. Attack 5 hits any enemy whose left and top fall in a box around the
   * player.
   */
  void checkSpecialAttack(Creature enemy, byte attack)
  {
    switch (attack)
    {
      case 2:
      case 3:
      case 4:
      case 6:
        // Each part that overlaps the enemy counts once, so two overlapping parts can call takeHit
        // twice on a boss in one tick.
        for (int i = 0; i < player.parts.length; i++) 
          if (intersects(player.parts[i], enemy))
          {
            if (!inCombat)
            {
              enemy.die();
              score += 130L;
            }
            else
            {
              enemy.takeHit();
            }
          }
        return;
      // With posX 100 and posY 200, the enemy's left must lie in 81 to 139 and its top in 161 to
      // 219.
      case 5:
        if ((enemy.left > player.posX - 20) && (enemy.left < player.posX + 40) && 
          (enemy.top > player.posY - 40) && (enemy.top < player.posY + 20))
        {
          enemy.die();
          score += 130L;
        }
    }
  }
  
  /**
   * Updates only the boss at sprites[0], and only while it is active; on level 3 it also moves
   * each of the first three arms that is still alive.
   */
  void updateBossState()
  {
    switch (levelIndex)
    {
      case 1:
        if (sprites[0].active)
          sprites[0].update();
        break;

      case 2:
        if( sprites[ 0 ].active )
          sprites[ 0 ].update();
        break;

      case 3:
        if( sprites[ 0 ].active )
        {
          sprites[ 0 ].update();
          
          for( int i = 0; i < 3; i++ )
            if( ( (Boss)sprites[ 0 ] ).arms[ i ].alive )
              ( (Boss)sprites[ 0 ] ).arms[ i ].fly();
        }
        break;
    }
  }
  
  /**
   * Paints one play frame in layers: black clear, prerendered room, pickups, enemies or boss,
   * player, special-attack effects, then the HUD and the pause menu on top.
   */
  void paintGame(Graphics g)
  {
    g.setColor( 0x000000 );
    g.fillRect( 0, 0, midlet.getWidth(), midlet.getHeight() );
    // The DirectGraphics wrapper is fetched again on every frame because it wraps this paint
    // call's Graphics; drawSprite uses it for frames whose direction is not 0.
    directGraphics = DirectUtils.getDirectGraphics( g );

    // cameraX and cameraY are where the room's corner lands on screen: 0 or negative when the room
    // is wider or taller than the screen, positive when it is centred.
    g.drawImage( imgLevel, cameraX, cameraY, 0);

    paintBonuses(g);

    if( !inCombat )
      paintSprites( g );
    else
      paintBoss( g );
    if( !fellOff )
    {
      // While flashing, the player is drawn only on even ticks, which makes it blink.
      if( player.flashing )
      {
        if( tick % 2 == 0 )
          paintPlayer( g );
      }
      else
        paintPlayer( g );
    }

    if( player.launched )
      paintPlayerEffects( g, player.activeAttack );

    // The HUD image sits on the bottom edge; paintHud then draws over it.
    g.drawImage(imgHud, 0, midlet.getHeight() - imgHud.getHeight(), 0);
    paintHud(g);
    if( paused )
       paintPauseMenu( g );
  }
  
  /**
   * Draws the special-attack icon, the life and energy bars, the score and the soft keys. The bars
   * are made by painting black over the part past the current value, so the HUD image holds the
   * full bars: with maxLife 60 and life 45, black covers x 80 to 94.
   */
  void paintHud(Graphics g)
  {                            
    // The icon frame is the attack kind plus 2, the same mapping drawBonusIcon uses for kinds 2 to
    // 6.
    if( player.specialAttack > 1 )
      GameMidlet.drawFrame(g, imgBonusIcons, 153, midlet.getHeight() - 25, 16, 16,  player.specialAttack + 2 );

    int currentColor = g.getColor();

    g.setColor( 0, 0, 0 );

    // Low life means at most a third of the maximum; with maxLife 90 that is life 30 or less.
    if( player.life <= player.maxLife / 3 )
    {
      // blink the bar when it runs low
      if( tick % 2 == 0 )
        g.fillRect( 35 + player.life, midlet.getHeight() - 25, player.maxLife - player.life, 4 );
      else
        g.fillRect( 35, midlet.getHeight() - 25, player.maxLife, 4 );
    }
    else
      g.fillRect( 35 + player.life, midlet.getHeight() - 25, player.maxLife - player.life, 4 );

    // The energy bar, 12 px lower, uses the same blackout rule with energy and maxEnergy.
    g.fillRect( 35 + player.energy, midlet.getHeight() - 13, player.maxEnergy - player.energy, 4 );

    g.setColor( currentColor );

    paintScore(g);
    drawSoftKeys(g, true, true);
  }
  
  /**
   * Dispatches on state. Only STATE_PLAY paints the full game with its HUD, and a state with no
   * case, such as the starting -1, paints nothing.
   */
  public void paint(Graphics g)
  {
    switch (state)
    {
      case STATE_LOADING:
        paintLoadingBar(g);
        break;
      case STATE_WIPE:
        paintWipe(g);
        break;
      case STATE_STORY:
        g.drawImage(imgLevel, cameraX, cameraY, 0);
        g.drawImage(imgStoryBar, 0, midlet.getHeight() - imgStoryBar.getHeight(), 0);
        // Shows one wrapped story line over the story bar; messageIndex stays below
        // messageLines.size() here, because keyPressed leaves this state as soon as it reaches the
        // size.
        drawText(g, (String)messageLines.elementAt(messageIndex), 30, midlet.getHeight() - 23);
        // The frame alternates every 4 ticks; update only advances tick in this state and runs no
        // play logic.
        GameMidlet.drawFrame(g, imgDart, 160, midlet.getHeight() - 17, 15, 15, tick/4 % 2);
        break;
      case STATE_PLAY:
        paintGame(g);
        break;
      case STATE_GAME_OVER:
        paintGameOver(g);
        break;
      case STATE_MESSAGE:
      case STATE_MESSAGE_QUEUE:
        paintMessage(g);
        break;
      case STATE_UNUSED:
        Overlay.paint(g);
        break;
      case STATE_PANEL:
        Overlay.paintOver(g, this);
        break;
      default:
        break;
    }
  }
  
  /**
   * Places the room on screen so the point (eX, eY) is visible. cameraX is where the room's left
   * edge is drawn and screenX where the point lands. A room narrower than the screen is centred;
   * otherwise the point stays marginX from the left until the room's edge would show. With a
   * 176-px screen, marginX 78 and a 1024-px room: eX 50 gives cameraX 0, screenX 50; eX 500 gives
   * -422, 78; eX 1000 gives -848, 152.
   */
  void setCamera(int eX, int eY)
  {
    if (level.widthPx < midlet.getWidth())
    {
      cameraX = (midlet.getWidth() - level.widthPx) / 2;
      screenX = cameraX + eX;
    }
    else if (eX < marginX)
    {
      cameraX = 0;
      screenX = eX;
    }
    else if (eX >= level.widthPx - midlet.getWidth() + marginX)
    {
      // Clamped at the right end, where the room's right edge meets the screen's right edge.
      cameraX = -1 * (level.widthPx - midlet.getWidth());
      screenX = eX - Math.abs(cameraX);
    }
    else
    {
      cameraX = -(eX - marginX);
      screenX = eX - Math.abs(cameraX);
    }
    
    // The vertical axis follows the same rules with marginY and the screen height; its clamp uses
    // > where the horizontal one uses >=, which gives the same camera at the boundary value.
    if (level.heightPx < midlet.getHeight())
    {
      cameraY = (midlet.getHeight() - level.heightPx) / 2;
      screenY = cameraY + eY;
    }
    else if (eY < marginY)
    {
      cameraY = 0;
      screenY = eY;
    }
    else if (eY > level.heightPx - midlet.getHeight() + marginY)
    {
      cameraY = -1 * (level.heightPx - midlet.getHeight());
      screenY = eY - Math.abs(cameraY);
    }
    else
    {
      cameraY = -(eY - marginY);
      screenY = eY - Math.abs(cameraY);
    }
  }
  
  /**
   * Draws mapImage as a map that wraps around, starting at tile (startCol, startRow). Each axis is
   * split where the wrap falls: the part from the start tile to the end comes first and the tiles
   * before the start follow it, giving one, two or four clipped pieces. A map no larger than the
   * screen is centred by offsetX and offsetY, which otherwise keep their last values.
   */
  void paintTiledBackground(Graphics g)
  {
    int x = 0;
    int y = 0;

    if (mapCols * tileWidth  <= midlet.getWidth())
    {
      offsetX = midlet.getWidth() - mapCols * tileWidth >> 1;
    }
    if (mapRows * tileHeight <= midlet.getHeight())
    {
      offsetY = midlet.getHeight() - mapRows * tileHeight >> 1;
    }
    if ((startCol == 0) && (startRow == 0))
    {
      g.drawImage(this.mapImage, offsetX + x, offsetY + y, 0);
    }
    else if ((startCol != 0) && (startRow == 0))
    {
      // With tilesAcross 12 and startCol 3 on 16-px tiles, source x 48 to 191 is drawn at the left
      // edge and source x 0 to 47 follows at x 144.
      drawFrameClipped(g, this.mapImage, offsetX + x, offsetY + y, startCol * tileWidth, 0, (this.tilesAcross - startCol) * tileWidth, this.tilesDown * tileHeight);
      drawFrameClipped(g, this.mapImage, offsetX + x + (this.tilesAcross - startCol) * tileWidth, offsetY + y, 0, 0, startCol * tileWidth, this.tilesDown * tileHeight);
    }
    else if ((startCol == 0) && (startRow != 0))
    {
      drawFrameClipped(g, this.mapImage, offsetX + x, offsetY + y, 0, startRow * tileHeight, this.tilesAcross * tileWidth, (this.tilesDown - startRow) * tileHeight);
      drawFrameClipped(g, this.mapImage, offsetX + x, offsetY + y + (this.tilesDown - startRow) * tileHeight, 0, 0, this.tilesAcross * tileWidth, startRow * tileHeight);
    }
    else
    {
      drawFrameClipped(g, this.mapImage, offsetX + x, offsetY + y, startCol * tileWidth, startRow * tileHeight, (this.tilesAcross - startCol) * tileWidth, (this.tilesDown - startRow) * tileHeight);
      drawFrameClipped(g, this.mapImage, offsetX + x, offsetY + y + (this.tilesDown - startRow) * tileHeight, startCol * tileWidth, 0, (this.tilesAcross - startCol) * tileWidth, startRow * tileHeight);
      drawFrameClipped(g, this.mapImage, offsetX + x + (this.tilesAcross - startCol) * tileWidth, offsetY + y, 0, startRow * tileHeight, startCol * tileWidth, (this.tilesDown - startRow) * tileHeight);
      drawFrameClipped(g, this.mapImage, offsetX + x + (this.tilesAcross - startCol) * tileWidth, offsetY + y + (this.tilesDown - startRow) * tileHeight, 0, 0, startCol * tileWidth, startRow * tileHeight);
    }
  }
  
  /**
   * Advances the current state by one tick: play runs the game logic, and the other states count
   * ticks, fade text or finish a wipe. STATE_LOADING has no branch, because loading runs to its
   * end inside the calls that set it.
   */
  public void update()
  {
    switch (state)
    {
      case STATE_PLAY:
        updateGame();
        return;
      case STATE_WIPE:
        wipeStep++;
        // The wipe lasts 6 update ticks: once wipeStep reaches 6, the pending state takes over.
        if (wipeStep > 5) {
          switch (pendingState) {
          case STATE_PLAY:
            state = STATE_PLAY;
            return;
          case STATE_STORY:
            state = STATE_STORY;
            return;
          case STATE_GAME_OVER:
            state = STATE_GAME_OVER;
            return;
          }
        } 
        return;
      case STATE_STORY:  
        tick++;
        if(tick > 1000)
          tick = 0;
        return;
      case STATE_GAME_OVER:
        tick += 1;
        if (tick > 1000) tick = 0;
        // Capped so that keyPressed and paintGameOver can test for exactly 60.
        waitTicks++;
        if (waitTicks > 60) waitTicks = 60;
        return;
      case STATE_MESSAGE:
        checkFadeIn();
        return;
      case STATE_MESSAGE_QUEUE:
        nextMessage();
        return;
      case STATE_PANEL:
        tick += 1;
        if (tick > 1000) tick = 0;
    }
  }
  
  /**
   * Lets each active pickup fall, then checks which ones the player collects.
   */
  void updateBonuses()
  {
    for (int i = 0; i < bonuses.length; i++)
    { 
      if (bonuses[i].active)
        bonuses[i].fall();
    }
    checkBonusPickup();
  }
  
  /**
   * Every enemy's update runs, whatever its active flag.
   */
  void updateSprites()
  {
    for (int i = 0; i < sprites.length; i++)
      sprites[i].update();
  }
  
  /**
   * One play tick. It stops early for a level change; otherwise it updates the player, replays the
   * held key, resolves hits, moves the enemies or the boss and the pickups, and finally checks for
   * the room exit. While paused only tick advances.
   */
  void updateGame()
  {
    tick += 1;
    if (tick > 1000) 
      tick = 0;
    if (!paused)
    {
      // Starting the game-over wipe does not return; the rest of this tick still runs, and the new
      // state takes effect from the next update.
      if (fellOff)
        startTransition(STATE_GAME_OVER);
      if (levelEnding)
      {        
        advanceLevel();
        return;
      }      
      player.update();
      // pendingKey stays set until keyReleased, so a held key repeats its action once per tick.
      if (pendingKey != -99)
        handleKey(pendingKey);
            
      // Contact damage is skipped while the player flashes after a hit, which gives a short grace
      // period.
      if (!inCombat)
      {
        checkPlayerCollisions();
        if (!player.flashing)
          checkSpriteHit();
      }
      else
      {
        handlePlayerAttacks();
        if (!player.flashing)
         checkPlayerHit();
      }
        
      if (!inCombat)
      {
        updateSprites();
      }
      else
      {
        updateBossState();
      }
      
      updateBonuses();
       
      // the player stands on an exit tile: go to the next room
      if ((level.collisions[player.posY / 16][player.posX / 16] == 4) &&
        (level.collisions[player.posY / 16][player.posX / 16 + 1] == 4))
      {
        beginLoading();
        // Level 2 routes rooms instead of counting up: room 0 leads to nextRandom(random, 3) plus
        // one, so a draw of 0 leads to room 1; rooms 2 and 3 lead back to 0, and room 1 leads to
        // the boss room 4.
        if (levelIndex == 2)
        {       
          switch (roomIndex)
          {
            case 0:
              roomIndex = (byte)(GameMidlet.nextRandom(random, 3) + 1);
              break;
            case 1:
              roomIndex = 4;
              break;
            case 2:
              roomIndex = 0;
              break;
            case 3:
              roomIndex = 0;
              break;
          }
        } 
        else
        {
          roomIndex += 1;
        }
        
        advanceLoading(20, false);
        loadLevel(roomIndex);
        
        advanceLoading(20, false);
        player.blink();
        
        advanceLoading(20, false);
        
        // A room change restores a quarter of maxLife, capped at the maximum: with maxLife 100 and
        // life 90 the player ends at 100.
        player.life += player.maxLife / 4;
        if (player.life > player.maxLife)
          player.life = player.maxLife;
                
        advanceLoading(20, true);
        
        // Returns to play through a wipe, without the story screen.
        startTransition(STATE_PLAY);
      }
    }
  }
  
  /**
   * Hands the out-of-life case to Overlay.askToContinue; handleQuestionKey later reads
   * Overlay.pending and either calls Overlay.continueGame or sets fellOff.
   */
  void outOfLife()
  {
    Overlay.askToContinue(this);
  }
  
  /**
   * Boss contact damage during combat, chosen by level. The player's box is the body box from the
   * offset tables shrunk by 8 px on each side: in state 0 it is (posX + 8, posY - 25, 10, 17).
   */
  void checkPlayerHit()
  {
    switch (levelIndex) 
    {
      case 1:
        if ((sprites[0].active) && (!sprites[0].dying))
        {
          Rect hitbox = null;
          // In the Shooter's second state, while it faces direction 1, the player's box moves 40
          // px right, matching the 40 px that paintBoss1 shifts that frame left.
          if( ( (Shooter)sprites[ 0 ] ).state == 0 )
            hitbox = new Rect( player.posX + 8, player.posY - yOffsets[player.state]+8, xOffsets[player.state]-16, yOffsets[player.state]-16 );
          else
            hitbox = new Rect( player.posX + 8 + ( sprites[ 0 ].direction == 1 ? 40 : 0 ), player.posY - yOffsets[player.state] + 8, xOffsets[player.state] - 16, yOffsets[player.state] - 16 );

          if (intersects( hitbox, sprites[0]))
          {
            player.life -= hitDamage;
            if( player.life <= 0 )
            {
              player.life = 0;
              outOfLife();
            }
            else
              player.blink();
          }
        }
         
        return;
      case 2:
        if( ( sprites[ 0 ].active ) && ( !sprites[ 0 ].dying ) )
        {
          // The same idea for the Turret with a 60 px shift, used only in its state 1 while it
          // faces direction 1.
          Rect hitbox = new Rect( player.posX + 8 + ( ( (Turret)sprites[ 0 ] ).state == 1 && sprites[ 0 ].direction == 1 ? 60 : 0 ), player.posY - yOffsets[player.state]+8, xOffsets[player.state]-16, yOffsets[player.state]-16 );
          if( intersects( hitbox, sprites[ 0 ] ) )
          {
            player.life -= hitDamage;
            if( player.life <= 0 )
            {
              player.life = 0;
              outOfLife();
            }
            else
              player.blink();
          }
        }
        return;
      case 3:
        if( ( sprites[ 0 ].active ) && ( !sprites[ 0 ].dying ) )
        {
          Rect hitbox = new Rect( player.posX + 8, player.posY - yOffsets[player.state]+8, xOffsets[player.state]-16, yOffsets[player.state]-16 );
          if( intersects( hitbox, sprites[ 0 ] ) )
          {
            player.life -= hitDamage;
            if( player.life <= 0 )
            {
              player.life = 0;
              outOfLife();
            }
            else
              player.blink();
            // A body hit ends the check, so the arms are tested only when the body missed; several
            // arms can still hit in the same tick.
            return;
          }
          // Each live arm is a separate target with the same damage.
          for( int i = 0; i < ( (Boss)sprites[ 0 ] ).arms.length; i++ )
          {
            if( ( (Boss)sprites[ 0 ] ).arms[ i ].alive && intersects( hitbox, ( (Boss)sprites[ 0 ] ).arms[ i ] ) )
            {
              player.life -= hitDamage;
              if( player.life <= 0 )
              {
                player.life = 0;
                outOfLife();
              }
              else
                player.blink();
            }
          }
        }
        return;
    }
  }
  
  /**
   * Contact damage from ordinary enemies. Kind-2 sprites hurt only once their TimedSprite has
   * expired. Any active, non-dying sprite touching the player's shrunken body box removes
   * hitDamage; reaching 0 clamps life and calls outOfLife instead of blinking.
   */
  void checkSpriteHit()
  {
    for (int i = 0; i < sprites.length; i++)
    {
      if (((sprites[i].kind != kindTwo) || (((TimedSprite)sprites[i]).expired))
        && (sprites[i].active) && (!sprites[i].dying))
      {
        Rect hitbox = new Rect(player.posX + 8, player.posY - yOffsets[player.state] + 8, xOffsets[player.state] - 16, yOffsets[player.state] - 16);
        if (intersects( hitbox, sprites[i]))
        {
          player.life -= hitDamage;
          if( player.life <= 0 )
          {
            player.life = 0;
            outOfLife();
          }
          else
            player.blink();
        }
      }
    }
  }
  
  /**
   * Sword and special attacks during a boss fight. The sword box is 10 by 13 px just past the
   * front of the body: at posX + xOffsets when facing mode 0, at posX - 10 in mode 1. Pickups it
   * touches drop. The boss takes a hit only while its hitTicks is 0, and the cast follows
   * levelIndex, so every non-kind-2 sprite here must be that level's boss type.
   */
  void handlePlayerAttacks()
  {
    int i;
    if( player.attacking )
    {
      for( i = 0; i < bonuses.length; i++ )
      if( bonuses[ i ].active )
        if( player.mode == 0 )
        {
          Rect hitbox = new Rect( player.posX + xOffsets[ player.state ], player.posY - yOffsets[ player.state ], 10, 13 );
          if( intersects( hitbox, bonuses[ i ] ) )
            bonuses[ i ].drop();
        }
        else
        {
          Rect hitbox = new Rect( player.posX - 10, player.posY - yOffsets[ player.state ], 10, 13 );
          if( intersects( hitbox, bonuses[ i ] ) )
            bonuses[ i ].drop();
        }

      for( i = 0; i < sprites.length; i++ )
      if( sprites[ i ].kind != kindTwo )
        if( sprites[ i ].active )
        {
          Rect hitbox;
          if( player.mode == 0 )
          {
            hitbox = new Rect( player.posX + xOffsets[ player.state ], player.posY - yOffsets[ player.state ], 10, 13 );
            switch( levelIndex )
            {
            case 1:
              // Shooter: 40 points a hit; markHit records where paintBoss1 draws the hit star.
              if( intersects( hitbox, sprites[ i ] ) && ( (Shooter)sprites[ i ] ).hitTicks == 0 )
              {
                sprites[ i ].takeHit();
                ( (Shooter)sprites[ i ] ).markHit( player.posX + xOffsets[ player.state ] + 10, player.posY - yOffsets[ player.state ] + 6 );
                score += 40L;
              }
              break;
            case 2:
              // Turret: hits count only while its cycleTick is below 70; 70 points each.
              if( intersects( hitbox, sprites[ i ] ) && ( (Turret)sprites[ i ] ).hitTicks == 0 && ( (Turret)sprites[ i ] ).cycleTick < 70 )
              {
                sprites[ i ].takeHit();
                ( (Turret)sprites[ i ] ).markHit( player.posX + xOffsets[ player.state ] + 10, player.posY - yOffsets[ player.state ] + 6 );
                score += 70L;
              }
              break;
            case 3:
              // Boss: hits count only in its state 1; 100 points each.
              if( intersects( hitbox, sprites[ i ] ) && ( (Boss)sprites[ i ] ).hitTicks == 0 && ( (Boss)sprites[ i ] ).state == 1 )
              {
                ( (Boss)sprites[ i ] ).markHit( player.posX + xOffsets[ player.state ] + 10, player.posY - yOffsets[ player.state ] + 6 );
                sprites[ i ].takeHit();
                score += 100L;
              }
              break;
            }
          }
          else
          {
            hitbox = new Rect( player.posX - 10, player.posY - yOffsets[ player.state ], 10, 13 );
            switch( levelIndex )
            {
            case 1:
              if( intersects( hitbox, sprites[ i ] ) && ( (Shooter)sprites[ i ] ).hitTicks == 0 )
              {
                sprites[ i ].takeHit();
                ( (Shooter)sprites[ i ] ).markHit( player.posX - 10, player.posY - yOffsets[ player.state ] + 5 );
                score += 40L;
              }
              break;
            case 2:
              if( intersects( hitbox, sprites[ i ] ) && ( (Turret)sprites[ i ] ).hitTicks == 0 && ( (Turret)sprites[ i ] ).cycleTick < 70 )
              {
                ( (Turret)sprites[ i ] ).markHit( player.posX - 10, player.posY - yOffsets[ player.state ] + 5 );
                sprites[ i ].takeHit();
                score += 70L;
              }
              break;
            case 3:
              if( intersects( hitbox, sprites[ i ] ) && ( (Boss)sprites[ i ] ).hitTicks == 0 && ( (Boss)sprites[ i ] ).state == 1 )
              {
                ( (Boss)sprites[ i ] ).markHit( player.posX - 10, player.posY - yOffsets[ player.state ] + 5 );
                sprites[ i ].takeHit();
                score += 100L;
              }
              break;
            }
          }
        }
    }
    // In combat, special attacks are tested against sprites[0] only, the boss.
    if (player.launched && sprites[0].active && !sprites[0].dying)
      checkSpecialAttack(sprites[0], player.activeAttack);
  }
  
  /**
   * Sword and special attacks outside combat: a sword box touching an active, non-dying enemy that
   * is not kind 2 kills it at once for 130 points, and pickups it touches drop.
   */
  void checkPlayerCollisions()
  {
    int i;
    Rect hitbox;
    if (player.attacking)
    {
      for (i = 0; i < bonuses.length; i++) 
      {
        if (bonuses[i].active)
        {
          if (player.mode == 0)
          {
            hitbox = new Rect(player.posX + xOffsets[player.state], player.posY - yOffsets[player.state], 10, 13);
            if (intersects(hitbox, bonuses[i]))
              bonuses[i].drop();
          }
          else 
          {
            hitbox = new Rect(player.posX - 10, player.posY - yOffsets[player.state], 10, 13);
            if (intersects(hitbox, bonuses[i]))
              bonuses[i].drop();
          }
        }
      }
      for (i = 0; i < sprites.length; i++)
      if (sprites[i].kind != kindTwo)
        if ((sprites[i].active) && (!sprites[i].dying)) {
          if (player.mode == 0)
          {
            hitbox = new Rect(player.posX + xOffsets[player.state], player.posY - yOffsets[player.state], 10, 13);
            if (intersects(hitbox, sprites[i]))
            {
              sprites[i].die();
              score += 130L;
            }
          }
          else 
          {
            hitbox = new Rect(player.posX - 10, player.posY - yOffsets[player.state], 10, 13);
            if (intersects(hitbox, sprites[i]))
            {
              sprites[i].die();
              score += 130L;
            }
          }
        }
    }
    // Each special attack is tested against every eligible enemy, on every tick while the player's
    // attack is launched.
    if (player.launched)
    {
      for (i = 0; i < sprites.length; i++) 
        if (sprites[i].kind != kindTwo)
          if ((sprites[i].active) && (!sprites[i].dying))
            checkSpecialAttack(sprites[i], player.activeAttack);
    }
  }

  /**
   * Collects a dropped pickup whose left lies within 9 px of posX and whose top lies between posY
   * - 19 and posY + 9. Kinds 0 and 1 add level.bonusValues[kind] energy and a third of maxLife;
   * any other kind replaces the special attack. Each pickup gives 50 points and then goes
   * inactive.
   */
  void checkBonusPickup()
  {
    for (int i = 0; i < bonuses.length; i++)
    {
      if ((bonuses[i].active) && (bonuses[i].isDropped()) && 
        (bonuses[i].left > player.posX - 10) && (bonuses[i].left < player.posX + 10) && 
        (bonuses[i].top < player.posY + 10) && (bonuses[i].top > player.posY - 20))
      {
        bonuses[i].active = false;
        if ((bonuses[i].kind != 0) && (bonuses[i].kind != 1))
        {
          player.specialAttack = bonuses[i].kind;
        }
        else
        {
          player.addEnergy(level.bonusValues[bonuses[i].kind]);
          // With maxLife 90 this adds 30 life before the cap.
          player.life += player.maxLife / 3;
          if (player.life > player.maxLife)
            player.life = player.maxLife;
        }
        score += 50L;
      }
    }
  }

  /**
   * Routes a held key to the handler for the player's current action; an action outside 0 to 8
   * ignores the key.
   */
  void handleKey(int key)
  {
    switch (player.state)
    {
      case 0:
        handleStandKey(key);
        break;
      case 1:
        handleRunKey(key);
        break;
      case 2:
        handleCrouchKey(key);
        break;
      case 3:
        handleJumpKey(key);
        break;
      case 4:
        handleClimbKey(key);
        break;
      case 5:
        handleFallKey(key);
        break;
      case 6:
        handleHangKey(key);
        break;
      case 7:
        handleHangMoveKey(key);
        break;
      case 8:
        handleLandKey(key);
        break;
    }
  }

  /**
   * Landing: attack, walk either way or use the special attack; no jump key is handled here.
   */
  void handleLandKey(int key)
  {
    switch (key)
    {
      case -6:
      case -5:
      case 53:
        if (!player.attacking)
          player.attack();
        break;
      case -4:
      case 54:
        player.mode = 0;
        player.move();
        break;
      case -3:
      case 52:
        player.mode = 1;
        player.move();
        break;
      case 55:
        if (!player.attacking && !player.usingSpecialAttack)
          player.useSpecialAttack();
        break;
    }
  }

  /**
   * Hanging and moving along a bar: side keys move along it, down switches to the fall action and
   * up pulls up.
   */
  void handleHangMoveKey(int key)
  {
    switch (key)
    {
      case -6:
      case -5:
      case 53:
        if (!player.attacking)
          player.attack();
        break;
      case -4:
      case 54:
        player.mode = 0;
        player.moveHanging();
        break;
      case -3:
      case 52:
        player.mode = 1;
        player.moveHanging();
        break;
      case -2:
      case 56:
        player.state = 5;
        break;
      case -1:
      case 50:
        player.pullUp();
        break;
      case 55:
        if (!player.attacking && !player.usingSpecialAttack)
          player.useSpecialAttack();
        break;
    }
  }

  void handleHangKey(int key)
  {
    switch (key)
    {
      case -6:
      case -5:
      case 53:
        if (!player.attacking)
          player.attack();
        break;
      case -4:
      case 54:
        // Switches to action 7, moving while hanging, before the step; keyReleased turns 7 back
        // into 6.
        player.state = 7;
        player.mode = 0;
        player.moveHanging();
        break;
      case -3:
      case 52:
        player.state = 7;
        player.mode = 1;
        player.moveHanging();
        break;
      case -2:
      case 56:
        player.state = 5;
        break;
      case -1:
      case 50:
        player.pullUp();
        break;
      case 55:
        if (!player.attacking && !player.usingSpecialAttack)
          player.useSpecialAttack();
        break;
    }
  }

  /**
   * Climbing: up and down climb. Keys 49 ('1') and 51 ('3') turn the player to mode 1 or 0, align
   * and move when it faced the other way, and otherwise try to lift the player 19 px; both can
   * also attack while jumpTick is 10 or less.
   */
  void handleClimbKey(int key)
  {
    switch (key)
    {
      case -2:
      case 56:
        player.climb((byte)3);
        break;
      case -1:
      case 50:
        player.climb((byte)2);
        break;
      case 49:
      {
        if (player.mode == 0)
        {
          player.mode = 1;
          player.align();
          player.move();
          if (player.jumpTick <= 10 && !player.attacking)
            player.attack();
          break;
        }
        // The probe point is 16 px above posY; a probe less than 31 px below the map top cancels
        // the lift.
        int x = player.posX;
        int y = player.posY - 4 * 4;
        if (y - 31 < 0)
          break;
        // The lift needs a result of 1 that survives: in action 4, collideSolid gives 0 for a cell
        // of value 2 and 4 when a bar lies above, and a cell of value 1 is turned to 0 here.
        byte result = collideSolid(x, y, player.state, player.mode);
        if (result == 1)
        {
          int col = x / 16;
          int row = y / 16;
          if (col < level.cols && col - 1 >= 0 && row - 1 >= 0 && row + 1 < level.rows && level.collisions[row][col] == 1)
            result = 0;
        }
        if (result == 1)
        {
          // 4 * 4 + 3 = 19 px up; the camera follows at once so the next paint shows the new spot.
          player.posY -= 4 * 4 + 3;
          setCamera(player.posX, player.posY);
          player.align();
        }
        if (player.jumpTick <= 10 && !player.attacking)
          player.attack();
        break;
      }
      case 51:
      {
        if (player.mode == 1)
        {
          player.mode = 0;
          player.align();
          player.move();
          if (player.jumpTick <= 10 && !player.attacking)
            player.attack();
          break;
        }
        int x = player.posX;
        int y = player.posY - 4 * 4;
        if (y - 31 < 0)
          break;
        // The mirror case probes 21 px to the right, the same right-edge offset that collideWall
        // uses for side 0.
        byte result = collideSolid(x + 21, y, player.state, player.mode);
        if (result == 1)
        {
          int col = (x + 21) / 16;
          int row = y / 16;
          if (col < level.cols && col - 1 >= 0 && row - 1 >= 0 && row + 1 < level.rows && level.collisions[row][col] == 1)
            result = 0;
        }
        if (result == 1)
        {
          player.posY -= 4 * 4 + 3;
          setCamera(player.posX, player.posY);
          player.align();
        }
        if (player.jumpTick <= 10 && !player.attacking)
          player.attack();
        break;
      }
      case 55:
        if (!player.attacking && !player.usingSpecialAttack)
          player.useSpecialAttack();
        break;
    }
  }

  /**
   * Falling: the player can still steer, attack and use the special attack in mid-air; keys '1'
   * and '3' also attack while jumpTick is 10 or less.
   */
  void handleFallKey(int key)
  {
    switch (key)
    {
      case -6:
      case -5:
      case 53:
        if (!player.attacking && !player.usingSpecialAttack)
          player.attack();
        break;
      case -4:
      case 54:
        player.mode = 0;
        player.move();
        break;
      case -3:
      case 52:
        player.mode = 1;
        player.move();
        break;
      case 49:
        player.mode = 1;
        player.move();
        if (player.jumpTick <= 10 && !player.attacking)
          player.attack();
        break;
      case 51:
        player.mode = 0;
        player.move();
        if (player.jumpTick <= 10 && !player.attacking)
          player.attack();
        break;
      case 55:
        if (!player.attacking && !player.usingSpecialAttack)
          player.useSpecialAttack();
        break;
    }
  }

  /**
   * Running: side keys keep moving in the set direction, up jumps, '0' drops into a crouch attack,
   * and '1' or '3' jump diagonally.
   */
  void handleRunKey(int key)
  {
    switch (key)
    {
      case -6:
      case -5:
      case 53:
        if (!player.attacking && !player.usingSpecialAttack)
          player.attack();
        break;
      case -4:
      case 54:
        player.move();
        break;
      case -3:
      case 52:
        player.move();
        break;
      case -1:
      case 50:
        player.jump();
        break;
      // Setting action 2 before attack makes paintPlayer show a crouching attack.
      case 48:
        player.state = 2;
        if (!player.attacking)
          player.attack();
        break;
      case 49:
        player.mode = 1;
        player.jump();
        player.move();
        break;
      case 51:
        player.mode = 0;
        player.jump();
        player.move();
        break;
      case 55:
        if (!player.attacking && !player.usingSpecialAttack)
          player.useSpecialAttack();
        break;
    }
  }

  /**
   * In the air: the same controls as falling.
   */
  void handleJumpKey(int key)
  {
    switch (key)
    {
      case -6:
      case -5:
      case 53:
        if (!player.attacking && !player.usingSpecialAttack)
          player.attack();
        break;
      case -4:
      case 54:
        player.mode = 0;
        player.move();
        break;
      case -3:
      case 52:
        player.mode = 1;
        player.move();
        break;
      case 49:
        player.mode = 1;
        player.move();
        if (player.jumpTick <= 10 && !player.attacking)
          player.attack();
        break;
      case 51:
        player.mode = 0;
        player.move();
        if (player.jumpTick <= 10 && !player.attacking)
          player.attack();
        break;
      case 55:
        if (!player.attacking && !player.usingSpecialAttack)
          player.useSpecialAttack();
        break;
    }
  }

  /**
   * Crouching reacts only to down, which keeps the crouch, and '0', which attacks; the crouch ends
   * when keyReleased sets action 0.
   */
  void handleCrouchKey(int key)
  {
    switch (key)
    {
      case -2:
      case 56:
        player.state = 2;
        break;
      case 48:
        player.state = 2;
        if (!player.attacking)
          player.attack();
        break;
    }
  }

  /**
   * Standing. Key codes 48 to 57 are the characters '0' to '9', and the negative codes are paired
   * with them: -1 with '2', -2 with '8', -3 with '4', -4 with '6', and -5 or -6 with '5'. Mode 0
   * places the sword on the larger-x side, mode 1 on the other side.
   */
  void handleStandKey(int key)
  {
    switch (key)
    {
      case -6:
      case -5:
      case 53:
        if (!player.attacking && !player.usingSpecialAttack)
          player.attack();
        break;
      case -4:
      case 54:
        // the first press only turns the player around
        if (player.mode != 0)
        {
          player.mode = 0;
          break;
        }
        // Already facing that way, so start running.
        player.state = 1;
        player.move();
        break;
      case -3:
      case 52:
        if (player.mode != 1)
        {
          player.mode = 1;
          break;
        }
        player.state = 1;
        player.move();
        break;
      case -2:
      case 56:
        player.state = 2;
        break;
      case -1:
      case 50:
        player.jump();
        break;
      case 48:
        player.state = 2;
        if (!player.attacking)
          player.attack();
        break;
      case 49:
        player.mode = 1;
        player.jump();
        player.move();
        break;
      case 51:
        player.mode = 0;
        player.jump();
        player.move();
        break;
      case 55:
        if (!player.attacking && !player.usingSpecialAttack)
          player.useSpecialAttack();
        break;
    }
  }
   
  /**
   * Routes a key press by state. In the story each key shows the next line; the panel and question
   * states pass keys to Overlay and handleQuestionKey; game over waits for waitTicks 60. In play,
   * -6 pauses, -7 opens the Overlay panel and any other key is stored for updateGame.
   */
  public void keyPressed(int key)
  {
    if (state == STATE_STORY) 
    {
      messageIndex++;
      if (messageIndex == messageLines.size()) 
      {
        startTransition(STATE_PLAY);
      }
      return;
    }
    if (state == STATE_PANEL) 
    {
      Overlay.keyPressed(key, this);
      return;
    }
    if (state == STATE_MESSAGE) 
    {
      handleQuestionKey(key);
      return;
    }
    if (state == STATE_GAME_OVER)
    {
      // Key presses are ignored until the drop animation is done. Then the midlet gets the score
      // and is sent to state 6 for a high score, or to state 1 otherwise.
      if (waitTicks == 60) 
      {
        midlet.score = score;
        if (GameMidlet.isHighScore(score)) 
          midlet.pendingState = 6;
        else
          midlet.pendingState = 1;
        if (midlet.midlet.soundEnabled)
          midlet.resources.stop((byte)1);
      }
      return;
    } 
    else if (state != STATE_PLAY) 
    {
      return;
    }
    // Pause menu: up and down cycle menuIndex through 0 to 2 with wrap-around, fire picks resume,
    // sound toggle or quit, and -7 resumes.
    if (paused)
    {
      switch (key) 
      {
        case -7:
          paused = false;
          break;
        case -6:
        case -5:
        case 53:
              switch (menuIndex)
              {
                case 0:
                  paused = false;
                  break;
                case 1:
                  if (midlet.midlet.soundEnabled)
                  {
                    midlet.midlet.soundEnabled = false;
                    midlet.resources.stop((byte)1);
                  }
                  else
                  {
                    midlet.midlet.soundEnabled = true;
                    midlet.resources.play((byte)1);
                  }
                  break;
                case 2:
                  midlet.pendingState = 1;
                  if (midlet.midlet.soundEnabled)
                    midlet.resources.stop((byte)1);
                  break;
              }
              break;
            case -2:
            case 56:
              menuIndex += 1;
              if (menuIndex > 2)
                menuIndex = 0;
              break;
            case -1:
            case 50:
              menuIndex -= 1;
              if (menuIndex < 0)
                menuIndex = 2;
              break;
       }
    } 
    else if (key == -6) 
    {
      paused = true;
    } 
    else if (key == -7) 
    {
      Overlay.openPanel(this);
    } 
    else 
    {
      pendingKey = key;
    }
  }
  
  /**
   * Release handling runs only in play: it clears the held key and settles the action. Moving
   * while hanging goes back to plain hanging, running or crouching goes back to standing, and a
   * moving climber stops.
   */
  public void keyReleased(int key)
  {
    if (state != STATE_PLAY)
      return;
    pendingKey = -99;
    if ((player != null) && ((player.state == 7) || (player.state == 6)))
      player.state = 6;
    else if ((player != null) && (player.state != 8) && 
      ((player.state == 1) || (player.state == 2)))
      player.state = 0;
    else if ((player != null) && (player.state != 6) && 
      (player.state == 4) && (player.moving)) 
    {
      player.moving = false;
    }
  }
  
  /**
   * Returns 0 only when the cells in column eX / 16 and the next one, on row eY / 16, both hold 0.
   * A point in column 0, row 0 or the last row, or with eY below minMargin, counts as blocked.
   */
  public byte collideVertical(int eX, int eY, byte direction, int width, int minMargin)
  {
    int i = eX / 16;
    int j = eY / 16;
    if ((i < level.cols) && (i - 1 >= 0) && (j - 1 >= 0) && (j + 1 < level.rows))
    {
      if (eY - minMargin < 0)
        return 1;
      if (level.collisions[j][i] == 0)
      {
        if (level.collisions[j][i + 1] == 0)
         return 0;
        else
         return 1;
      }
      else
      {
        return 1;
      }
    }
    else
    {
      return 1;
    }    
  }
  
  /**
   * Probes the cells at columns eX / 16 and the next, rows eY / 16 and the next, for the given
   * action. Codes: 1 blocked, 4 a bar cell (value 3) 37 px above, 3 all four cells 0 or all four 4
   * while standing, running or falling, 0 passable. For eY 100, j is 6 and the row 31 px up is
   * (100 - 31) / 16 = 4.
   */
  public byte collideSolid(int eX, int eY, byte action, byte facing)
  {
    int i = eX / 16;
    int j = eY / 16;
    // Any probe whose next row lies past the map sets fellOff, whatever the action, and the method
    // then returns 1.
    if (j + 1 >= level.rows)
      fellOff = true;
    if ((i < level.cols) && (i - 1 >= 0) && (j - 1 >= 0) && (j + 1 < level.rows)) 
    {
      // A point less than 31 px below the map top blocks.
      if (eY - 31 < 0) return 1;
      // Standing: a cell of value 1 or 2 at eY - 31 blocks.
      if ((eY - 31 > 0) && (action == 0) && (
        (level.collisions[(eY - 31) / 16][i] == 2) || 
        (level.collisions[(eY - 31) / 16][(i + 1)] == 2) || 
        (level.collisions[(eY - 31) / 16][i] == 1) || 
        (level.collisions[(eY - 31) / 16][(i + 1)] == 1))) 
      {
        return 1;
      }
      if ((eY - 37 > 0) && (
        (level.collisions[(eY - 37) / 16][i] == 3) || 
        (level.collisions[(eY - 37) / 16][(i + 1)] == 3))) 
      {
        return 4;
      }
      // All four cells 0, or all four 4, give 3 for actions 0, 1 and 5; mixed cells fall through
      // to the single-row checks below.
      if ((((level.collisions[j][(i + 1)] == 0) && (level.collisions[j][i] == 0) && (
        (level.collisions[(j + 1)][(i + 1)] == 0) && (level.collisions[(j + 1)][i] == 0))) || (
        (level.collisions[j][(i + 1)] == 4) && (level.collisions[j][i] == 4) && (
        (level.collisions[(j + 1)][(i + 1)] == 4) && (level.collisions[(j + 1)][i] == 4)))) && 
        ((action == 1) || (action == 0) || (action == 5))) 
      {
        return 3;
      }
      // Climbing (action 4) passes only through cells of value 2.
      if (action == 4)
      {
        if (level.collisions[j][i] == 2)
          return 0;
        return 1;
      }
      // Otherwise, cells of value 0 or 4 in row j are passable and any other value blocks.
      if ((level.collisions[j][i] != 0) &&
        (level.collisions[j][i] != 4)) 
      {
        return 1;
      }
      if ((level.collisions[j][(i + 1)] != 0) &&
        (level.collisions[j][(i + 1)] != 4)) 
      {
        return 1;
      }
      return 0;
    }
    return 1;
  }
  
  /**
   * Side probe for walls: side 0 tests 21 px to the right of eX, any other side tests eX itself.
   * It returns kindTwo for a cell of value 2, kindOne for any value other than 0, 4 and 5, and
   * kindNone for those three; points in column 0, row 0, the last row or less than 31 px below the
   * top count as kindOne.
   */
  public byte collideWall( int eX, int eY, boolean checkSpike, byte direction, byte minMargin, byte side )
  {
    int i = ( eX + ( side == 0 ? 21 : 0 ) ) / 16;
    int j = eY / 16;
    
    if( ( i < level.cols ) && ( i - 1 >= 0 ) && ( j - 1 >= 0 ) && ( j + 1 < level.rows ) )
    {
      if( eY - 31 < 0 ) return kindOne;
      
      if( ( level.collisions[ j ][ i ] != 0 ) && ( level.collisions[ j ][ i ] != 4 ) && ( level.collisions[ j ][ i ] != 5 ) )
      {
        if( level.collisions[ j ][ i ] == 2 )
          return kindTwo;
        return kindOne;
      }
      return kindNone;
    }
    return kindOne;
  }
  
  /**
   * Looks for a bar cell (value 3) 40 px above eY in column eX / 16 or the next. kindNone means
   * one was found; kindOne means none was, and is also returned for column 0, the last column or
   * an eY of 40 or less.
   */
  public byte collideBar( int eX, int eY, byte direction, byte minMargin )
  {
    int i = eX / 16;

    if( ( i + 1 < level.cols ) && ( i - 1 >= 0 ) )
    {
      if( eY - 40 > 0 )
      if( ( ( level.collisions[ ( eY - 40 ) / 16 ][ i ] == 3 ) || 
        ( level.collisions[ ( eY - 40 ) / 16 ][ i + 1 ] == 3 ) ) ) 
      {
        return kindNone;
      }
    }
    else return kindOne;
    
    return kindOne;
  }
    
  /**
   * Draws the soft-key icons on the bottom row: frame 1 at the left when right is true, and at the
   * right frame 2 during play, shifting 1 px every 3 ticks, or frame 0 when the paused flag is
   * set. The icons come from imgButtons, so loadButtonImages must have run.
   */
  static void drawSoftKeys(Graphics g, boolean right, boolean paused)
  {
    // Static helpers may run before an instance exists, so they take the midlet from
    // GameMidlet.gameScreen.
    if(midlet == null) midlet = GameMidlet.gameScreen;
    if (right)
      GameMidlet.drawFrame(g, imgButtons, 0, midlet.getHeight() - 8, 10, 8, 1);
    if (state == STATE_PLAY)
      GameMidlet.drawFrame(g, imgButtons, midlet.getWidth() - 10 - tick / 3 % 2, midlet.getHeight() - 8, 10, 8, 2);
    else if (paused)
      GameMidlet.drawFrame(g, imgButtons, midlet.getWidth() - 10, midlet.getHeight() - 8, 10, 8, 0);
  }
  
  // gives the clip back to the whole screen
  static void resetClip(Graphics g, boolean horizontal, boolean vertical)
  {
    if(midlet == null) midlet = GameMidlet.gameScreen;
    // An axis whose flag is false keeps the current clip's position and size.
    g.setClip(horizontal ? 0 : g.getClipX(), vertical ? 0 : g.getClipY(),
      horizontal ? midlet.getWidth() : g.getClipWidth(), vertical ? midlet.getHeight() : g.getClipHeight());
  }
  
  /**
   * Breaks text into lines no wider than width pixels in GameScreen.font. '<' starts a
   * three-character colour tag that is copied whole and adds no width, '&' ends the current line,
   * and any other character is added unless it would overflow, in which case it starts the next
   * line. Returns null when no line was produced.
   */
  static String[] wrapText(String text, int width)
  {
    Vector vec = new Vector();
    
    String buf = null;

    // Each pass of the outer loop ends at an overflow or at the end of the text; an '&' stores its
    // line inside the inner loop and carries on.
    while(true)
    {
    String out = "";
    int totalWidth = 0;
    
    while( text.length() > 0 )
    {
      String oldLine = out;
      // "<x>" colour tags are kept whole, "&" forces a line break
      if (text.substring(0, 1).equals("<"))
      {
        out = out + text.substring( 0, 3 );
        text = text.substring( 3, text.length() );
      }
      else if (text.substring(0, 1).equals( "&" ) ) 
      {
        text = text.substring( 1, text.length() );
        if (!out.equals(""))
        {
          vec.addElement(out);
          out = "";
          totalWidth = 0;
        }
      }
      else 
      {
        buf = text.substring( 0, 1 );
        out = out + buf;
        totalWidth += (GameScreen.font.stringWidth( buf ) );
        // With width 100 and 7-px characters, the fifteenth character would reach 105, so the line
        // keeps fourteen.
        if (totalWidth > width)
        {
          out = oldLine;
          break;
        }
        else
          text = text.substring(1, text.length());
      }
    }
    
    if (!out.equals(""))
      vec.addElement(out);
      
    if (text.length() <= 0)
    break;
    }
    
    String[] out = null;
    if (vec.size() > 0)
    {
      out = new String[vec.size()];
      vec.copyInto(out);
    }
    vec = null;
    return out;
  }
  
  /**
   * Draws a line that may hold colour tags. Untagged text goes out in one drawString; otherwise
   * the text is cut into plain pieces and three-character tags, the pieces are drawn left to right
   * advancing by their font width, and each tag switches the colour. The caller's colour is
   * restored at the end, while textColor keeps the last tag.
   */
  static void drawText(Graphics g, String text, int cX, int cY)
  {
    int oldColor = g.getColor();
    g.setColor(textColor);
    int pos = text.indexOf("<", 0);
    if (pos == -1)
    {
      g.drawString(text, cX, cY, 0);
    }
    else
    {
      Vector vec = new Vector();
      String sub = "";

      // When the tag is at position 0, the empty piece before it is skipped, since text already
      // starts at the tag.
      while (pos != -1)
      {
        sub = text.substring(0, pos);
        if ((sub != null) && (!sub.equals(""))) 
        {
          vec.addElement(sub);
          text = text.substring(pos, text.length());
        }
        vec.addElement(text.substring(0, 3));
        text = text.substring(3, text.length());
        pos = text.indexOf("<", 0);
      }
      if ((text != null) && (!text.equals(""))) 
      {
        vec.addElement(text);
      }
      
      int w = vec.size();
      int posX = cX;
      String buf = "";
      for (int i = 0; i < w; i++)
      {
        buf = (String)vec.elementAt(i);
        if (buf.indexOf("<") != -1) {
          applyColorTag(g, buf);
        }
        else
        {
          g.drawString(buf, posX, cY, 0);
          posX += (GameScreen.font.stringWidth(buf));
        }
      }
      vec = null;
    }
    g.setColor(oldColor);
  }
  
  /**
   * Known tags are <y>, <b>, <r>, <g> and </> for white; any other three-character string leaves
   * the colour as it was.
   */
  static void applyColorTag(Graphics g, String buf)
  {
    if (buf.equals("<y>"))
    {
      textColor = 0x00FFFF00;
      g.setColor(255, 255, 0);
    }
    else if (buf.equals("<b>"))
    {
      textColor = 0x000000FF;
      g.setColor(0, 0, 255);
    }
    else if (buf.equals("<r>"))
    {
      textColor = 0x00FF0000;
      g.setColor(255, 0, 0);
    }
    else if (buf.equals("<g>"))
    {
      textColor = 0x0000FF00;
      g.setColor(0, 255, 0);
    }
    else if (buf.equals("</>"))
    {
      textColor = 0x00FFFFFF;
      g.setColor(255, 255, 255);
    }
  }
  
  /**
   * Draws the popup for currentText on a gradient panel as wide as the screen, red for a question
   * and blue for queued messages, with each line centred in the fade colour. Lines are wrapped
   * once and cached in currentLines.
   */
  static void paintMessage(Graphics g)
  {
    if (currentText == null)
    return;
    int oldColor = g.getColor();
    int width = midlet.getWidth();
    int lineHeight = GameScreen.font.getHeight();
    
    if (currentLines == null)
      currentLines = wrapText(currentText, width-30);
    int popupHeight = currentLines.length*lineHeight;
    
    int posX = 0;

    // With three 15-px lines the text is 45 px high, and on a 208-px screen the panel top is (208
    // - 55) >> 1 = 76.
    int posY = (midlet.getHeight() - (popupHeight+10)) >> 1;
    int textY = posY+3;
    
    if (state == STATE_MESSAGE)
      drawPanel(g, posX, posY, width, popupHeight+5, 100, 0, 0, 250, -1, -1, 5, 2, true);
    else
      drawPanel(g, posX, posY, width, popupHeight+5, 0, 0, 100, -1, -1, 250, 5, 2, true);
    
    g.setColor(fadeR, fadeG, fadeB);
    
    for (int i = 0; i < currentLines.length; i++)
    {
      posX = midlet.getWidth();
      // Centring is (screen width - line width) >> 1, since - binds tighter than >>.
      g.drawString(currentLines[i], posX - GameScreen.font.stringWidth(currentLines[i]) >> 1, textY, 0);
      textY += lineHeight;
    }
    g.setColor(oldColor);
  }
  
  static void setFadeColor(int r, int g, int b)
  {
    fadeR = r;
    fadeG = g;
    fadeB = b;
  }
  
  /**
   * One tick of the message queue. With no text showing, it takes the next queued message and
   * resets the fade, or restores the saved state once the queue is empty. A showing text brightens
   * by 30 per channel each tick, stays 30 more ticks after all channels reach 255, then is
   * cleared; from (0, 0, 200), red and green need nine ticks to reach 255.
   */
  void nextMessage()
  {
    if (currentText == null)
    {
      if (messageQueue.size() > 0)
      {
        currentText = (String)messageQueue.elementAt(0);
        setFadeColor(0, 0, 200);
        messageQueue.removeElementAt(0);
      }
      else
      {
        messageQueue = null;
        currentText = null;
        currentLines = null;
        restoreState();
      }
    }
    else if (isFadeDone())
    {
      messageTicks++;
      if (messageTicks >= 30)
      {
        currentText = null;
        messageTicks = 0;
      }
    } 
    else
    {
      brighten(30);
    }
  }
  
  /**
   * Raises each fade channel by r and caps it at 255.
   */
  static void brighten(int r)
  {
    fadeR += r;
    if (fadeR > 255) fadeR = 255;
    fadeG += r;
    if (fadeG > 255) fadeG = 255;
    fadeB += r;
    if (fadeB > 255) fadeB = 255;
  }
  
  /**
   * Queues a message and switches to STATE_MESSAGE_QUEUE. The first message of a new queue saves
   * the current state on stateStack so restoreState can return to it; later ones only append. A
   * text already showing is dropped, because currentText is cleared.
   */
  void showMessage(String msg)
  {
    currentText = null;
    setFadeColor(0, 0, 200);
    if (messageQueue == null) 
    {
      messageQueue = new Vector();
      currentLines = null;
      // Saved as the state number followed by "@0", for example "0@0" from play.
      String buf = new StringBuffer().append(state).append("@0").toString();
      stateStack.addElement(buf);
      messageTicks = 0;
      messageQueue.addElement(msg);
    }
    else
    {
      messageQueue.addElement(msg);
    }
    state = STATE_MESSAGE_QUEUE;
  }
  
  /**
   * Pops the newest saved state and sets state to the number before '@'; an empty stack falls back
   * to STATE_PLAY.
   */
  void restoreState()
  {
    if (stateStack.size() == 0)
    {
      state = STATE_PLAY;
    }
    else
    {
      String buf = (String)stateStack.elementAt(stateStack.size() - 1);
      stateStack.removeElement(buf);
      int k = buf.indexOf("@", 0);
      String stateText = buf.substring(0, k); 
      if (!buf.substring(k, buf.length()).equals("1"))
      {
        state = (byte)Integer.parseInt(stateText);
      } 
    }
  }
  
  /**
   * Fades the question text in by 30 per tick and returns true once all channels are at 255.
   */
  boolean checkFadeIn()
  {
    if (!isFadeDone()) {
      brighten(30);
      return false;
    }
    return true;
  }
  
  /**
   * Shows a question popup in STATE_MESSAGE and remembers the state to return to; the text fades
   * in from (200, 0, 0), and keys are ignored until the fade is done.
   */
  void showQuestion(String msg)
  {
    setFadeColor(200, 0, 0);
    savedState = state;
    state = STATE_MESSAGE;
    currentLines = null;
    exitRequested = false;
    currentText = msg;
  }
  
  /**
   * Answers the question popup. -7 returns to the saved state and, when Overlay has a question
   * pending, clears it and sets fellOff so the next play tick starts the game-over wipe. -6, -5
   * and '5' also return, set exitRequested, and either call Overlay.continueGame or, when the
   * saved state is STATE_PANEL, pass the key to Overlay.keyPressed.
   */
  void handleQuestionKey(int key)
  {
    if (!isFadeDone()) return;
    switch (key)
    {
      case -7:
        state = savedState;
        if (Overlay.pending) 
        {
          Overlay.pending = false;
          fellOff = true;
        }
        break;
      case -6:
      case -5:
      case 53:
        state = savedState;
        exitRequested = true;
        if (Overlay.pending)
        {
          Overlay.continueGame(this);
          return;
        }
        switch (savedState)
        {
          case STATE_PANEL:
            Overlay.keyPressed(key, this);
            keyReleased(0);
            return;
          default:
            return;
        }
    }
  }  
  
  /**
   * Fills the screen with a checkerboard of 30-px squares in two colours that slides up and left
   * by 2 px every 4 ticks and repeats every 120 ticks. Two extra squares per axis keep the shifted
   * grid covering the edges: a 176-px width needs 6 squares plus 2.
   */
  void paintStripes(Graphics g)
  {
    int w = 30;
    int h = 30;
    int qW = midlet.getWidth() / w;
    if (midlet.getWidth() % w > 0)
      qW++;
    qW += 2;
    int qH = midlet.getHeight() / h;
    if (midlet.getHeight() % h > 0)
      qH++;
    qH += 2;
    int offset = tick / 4 % w * -2;

    int color;
    
    // Rows start on alternate colours and each square flips the colour, which makes the
    // checkerboard.
    for (int cY = 0; cY < qH; cY++) {
      if (cY %2 == 0)
        color = 0x4A251C;
      else
        color = 0x814030;
      for (int cX = 0; cX < qW; cX++) {
        g.setColor(color);
        g.fillRect(offset+(cX*w), offset+(cY*h), w, h);
        if (color == 0x814030)
          color = 0x4A251C;
        else
          color = 0x814030;
      }
    }
  }
  
  /**
   * Drops the game-over image with gravity and a damped bounce, keeping position and speed in 1/32
   * px. Speed grows by 34 per paint while waitTicks is below 46; crossing y 100 (3200) reflects
   * the overshoot and reverses half the speed, so scrollY 3300 with speed 400 becomes 3100 with
   * speed -200. From waitTicks 46 the speed stays 0. Motion advances once per paint, not per
   * update.
   */
  void paintGameOver(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0,0,midlet.getWidth(),midlet.getHeight());
    
    // the image drops in with a bounce; positions are kept in 1/32 pixel
    int maxText = 100;
    scrollY += scrollSpeed;
    if(waitTicks < 46)
      scrollSpeed += 34;
    else
      scrollSpeed = 0;
    if (scrollY > (maxText << 5))
    {
      scrollY = (maxText << 5) - (scrollY - (maxText << 5));
      scrollSpeed = -(scrollSpeed/2);
      if(waitTicks > 45)       
        scrollSpeed = 0;
    }
    g.drawImage(imgGameOver, midlet.getWidth() - imgGameOver.getWidth() >> 1, scrollY >> 5, 0);
    
    if (waitTicks == 60)
     GameMidlet.drawFrame(g, imgCursor, midlet.getWidth() - 20, 150, 12, 12, tick / 4 % 2);
  }
  
  /**
   * Draws a two-pixel frame, black outside and white inside, and fills the rest with color; with
   * pX 10 and w 156 the fill starts at x 12 and is 153 px wide.
   */
  void drawBox(Graphics g, int pX, int pY, int w, int h, int color)
  {
    int i = g.getColor();
    g.setColor(0, 0, 0);
    g.drawRect(pX, pY, w, h);
    pX++;
    pY++;
    w -= 2;
    h -= 2;
    g.setColor(0xFFFFFF);
    g.drawRect(pX, pY, w, h);
    pX++;
    pY++;
    w--;
    h--;
    g.setColor(color);
    g.fillRect(pX, pY, w, h);
    g.setColor(i);
  }
    
  /**
   * Draws the score as imgDigits frames 10 px apart from x 35: 1290 draws frames 1, 2, 9 and 0 at
   * x 35, 45, 55 and 65.
   */
  void paintScore(Graphics g)
  {
    g.drawImage(imgScoreBox, 3, 3, 0);
    String scoreAsString = String.valueOf(score);
    int currentX = 0;
    for (int i = 0, j = scoreAsString.length(); i < j; i++)
    {
      int number = Integer.parseInt(scoreAsString.substring(i, i + 1));
      GameMidlet.drawFrame(g, imgDigits, 35 + currentX, 3, 9, 11, number);
      currentX += 10;
    } 
  }
  
  /**
   * Draws active pickups whose left edge is on screen or less than 16 px left of it; world x
   * becomes screen x by adding cameraX, and the icon is drawn 16 px above the pickup's top.
   */
  void paintBonuses(Graphics g)
  {
    for (int i = 0; i < bonuses.length; i++)
      if ((bonuses[i].active) &&
        (bonuses[i].left > -1 * cameraX - 16) && (bonuses[i].left < -1 * cameraX + midlet.getWidth()))
      {
        drawBonusIcon(g, bonuses[i].left - -1 * cameraX, bonuses[i].top - 16 - -1 * cameraY, bonuses[i].kind, bonuses[i].state);
      }
  }
    
  /**
   * Draws the active special attack: attacks 2, 3, 4 and 6 draw one image per entry of
   * player.parts at its world position, attack 5 draws one 40 by 50 frame around the player, and
   * attack 6 picks each frame by the part's kind.
   */
  void paintPlayerEffects(Graphics g, int effect)
  {
    switch (effect)
    {
      case 2:
        for (int i = 0; i < player.parts.length; i++)
          GameMidlet.drawFrame(g, imgDart, player.parts[i].left - -1 * cameraX, player.parts[i].top - -1 * cameraY, 15, 15, tick / 4 % 2);
        break;
      case 3:
        for (int j = 0; j < player.parts.length; j++)
          GameMidlet.drawFrame(g, imgBadge, player.parts[j].left - -1 * cameraX, player.parts[j].top - -1 * cameraY, 16, 16, tick / 4 % 2);
        break;
      case 4:
        for (int k = 0; k < player.parts.length; k++)
          GameMidlet.drawFrame(g, imgPortrait, player.parts[k].left - -1 * cameraX, player.parts[k].top - -1 * cameraY, 40, 50, tick / 4 % 2);
        break;
      case 5:
        GameMidlet.drawFrame(g, imgPortrait, player.posX - 10 - -1 * cameraX, player.posY - 45 - -1 * cameraY, 40, 50, tick / 4 % 2);
        break;
      case 6:
        for (int m = 0; m < player.parts.length; m++)
          GameMidlet.drawFrame(g, imgMarkers, player.parts[m].left - -1 * cameraX, player.parts[m].top - -1 * cameraY, 15, 13, player.parts[m].kind);
        break;
    }
  }
    
  /**
   * Picks the icon frame: kinds 0 and 1 use frames 1 and 2, kinds 2 to 6 use frames 4 to 8. A
   * pickup whose state is -1 blinks, showing frame 0 on ticks where tick / 4 is odd.
   */
  void drawBonusIcon(Graphics g, int sX, int sY, byte kind, byte state)
  {
    if ((tick / 4 % 2 == 0) || (state != -1))
    {
      switch (kind)
      {
        case 0:
        case 1:
          GameMidlet.drawFrame(g, imgBonusIcons, sX, sY, 16, 16, kind + 1);
          return;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          GameMidlet.drawFrame(g, imgBonusIcons, sX, sY, 16, 16, kind + 2);
          return;
      }
    }
    else
      GameMidlet.drawFrame(g, imgBonusIcons, sX, sY, 16, 16, 0);
  }
    
  /**
   * Draws active enemies that overlap the screen horizontally. A sprite's top is its lower edge,
   * so its frame is drawn frameHeight above it; a dying sprite is drawn as the two-frame star
   * instead.
   */
  void paintSprites( Graphics g )
  {
    if( sprites == null ) return;

    int sCount = sprites.length;

    for( int i = 0; i < sCount; i++ )
    {
      if( ( sprites[ i ].active ) && ( sprites[ i ].left > -1 * cameraX - sprites[ i ].frameWidth ) && ( sprites[ i ].left < -1 * cameraX + midlet.getWidth() ) )
      {
        if( !sprites[ i ].dying )
        {
          drawSprite( g, directGraphics, sprites[ i ].frames[ 0 ], sprites[ i ].left - -1 * cameraX, sprites[ i ].top - sprites[ i ].frameHeight - -1 * cameraY, sprites[ i ].frameWidth, sprites[ i ].frameHeight, tick / 4 % sprites[ i ].frameCount, sprites[ i ].frameCount, sprites[ i ].direction );
        }
        else
        {
          GameMidlet.drawFrame( g, imgStar, sprites[ i ].left - -1 * cameraX, sprites[ i ].top - sprites[ i ].frameHeight - -1 * cameraY, 22, 22, tick / 4 % 2 );
        }
      }
    }
  }
  
  /**
   * Direction 0 draws the frame as stored; any other direction goes through
   * GameMidlet.drawFrameDirect with the DirectGraphics wrapper and the frame count.
   */
  void drawSprite( Graphics g, DirectGraphics dg, Image image, int sx, int sy, int frameWidth, int frameHeight, int frame, int frameQty, byte direction )
  {
    if( direction == 0 )
      GameMidlet.drawFrame( g, image, sx, sy, frameWidth, frameHeight, frame );
    else
      GameMidlet.drawFrameDirect( g, dg, image, sx, sy, frameWidth, frameHeight, frame, frameQty );
  }
  
  /**
   * Draws a 50-px health bar above a boss: yellow across the full width, then red over the lost
   * part. Values are halved to fit, so fullLength 100 fills the bar; with length 60 the red part
   * starts 30 px in and is 20 px wide.
   */
  void drawBar( Graphics g, int x, int y, int fullLength, int length )
  {
    int oldColor = g.getColor();

    g.setColor( 0xFFCC00 );
    g.fillRect( x, y - 5, 50, 3 );
    g.setColor( 0xFF0000 );
    g.fillRect( x + length / 2, y - 5, ( fullLength - length ) / 2, 3 );
    g.setColor( 0, 0, 0 );
    g.drawRect( x - 1, y - 6, 51, 4 );
    g.setColor( oldColor );
  }

  /**
   * Draws each of the first three arms of the level 3 boss that is alive; type 0 arms use
   * imgTarget, frame 0 while in Patroller.STATE_MOVING and frame 1 otherwise, and other types use
   * the star.
   */
  void paintBossArms(Graphics g)
  {
    for (int i = 0; i < 3; i++)
    {
      if (((Boss)sprites[0]).arms[i].alive)
      {
        if (((Boss)sprites[0]).arms[i].type == 0)
          GameMidlet.drawFrame(g, imgTarget, ((Boss)sprites[0]).arms[i].left - -1 * cameraX, ((Boss)sprites[0]).arms[i].top - -1 * cameraY - 10, 16, 10, ((Boss)sprites[0]).arms[i].state == Patroller.STATE_MOVING ? 0 : 1);
        else
          GameMidlet.drawFrame(g, imgStar, ((Boss)sprites[0]).arms[i].left - -1 * cameraX, ((Boss)sprites[0]).arms[i].top - 13 - -1 * cameraY, 22, 22, tick / 4 % 2);
      }
    }
  }

  /**
   * Level 3 boss: the body from frames[0] in state 0 or a 32 by 48 frame from frames[1] otherwise,
   * its health bar, a two-image effect that swaps corners every 4 ticks while dying, the hit star
   * while hitTicks is positive, and the arms while it is alive.
   */
  void paintBoss3(Graphics g)
  {
    if (!sprites[0].active)
      return;
    if (sprites[0].left > -1 * cameraX - sprites[0].frameWidth && sprites[0].left < -1 * cameraX + midlet.getWidth())
    {
      if (!sprites[0].dying)
      {
        if (((Boss)sprites[0]).state == 0)
          drawSprite(g, directGraphics, sprites[0].frames[0], sprites[0].left - -1 * cameraX, sprites[0].top - sprites[0].frameHeight - -1 * cameraY, sprites[0].frameWidth, sprites[0].frameHeight, tick / 4 % sprites[0].frameCount, sprites[0].frameCount, sprites[0].direction);
        else
          drawSprite(g, directGraphics, sprites[0].frames[1], sprites[0].left - -1 * cameraX, sprites[0].top - 48 - -1 * cameraY, 32, 48, tick / 4 % sprites[0].frameCount, sprites[0].frameCount, sprites[0].direction);
        drawBar(g, sprites[0].left - -1 * cameraX - 10, sprites[0].top - 50 - -1 * cameraY, ((Boss)sprites[0]).lifeMax, ((Boss)sprites[0]).life);
      }
      else if (tick / 4 % 2 == 0)
      {
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX, sprites[0].top - sprites[0].frameHeight - -1 * cameraY, 0);
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX + sprites[0].frameWidth, sprites[0].top - 20 - -1 * cameraY, 0);
      }
      else
      {
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX + sprites[0].frameWidth, sprites[0].top - sprites[0].frameHeight - -1 * cameraY, 0);
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX, sprites[0].top - 20 - -1 * cameraY, 0);
      }
    }
    if (((Boss)sprites[0]).hitTicks > 0)
      GameMidlet.drawFrame(g, imgStar, ((Boss)sprites[0]).hitX - -1 * cameraX - 10, ((Boss)sprites[0]).hitY - -1 * cameraY - 10, 22, 22, tick % 2);
    if (sprites[0].active && !sprites[0].dying)
      paintBossArms(g);
  }

  /**
   * Level 2 boss: in state 0 it is drawn only on even ticks; otherwise it uses frames[1], shifted
   * 60 px left when facing direction 1. The bar, dying effect and hit star work as for the other
   * bosses.
   */
  void paintBoss2(Graphics g)
  {
    if (!sprites[0].active)
      return;
    if (sprites[0].left > -1 * cameraX - sprites[0].frameWidth && sprites[0].left < -1 * cameraX + midlet.getWidth())
    {
      if (!sprites[0].dying)
      {
        if (((Turret)sprites[0]).state == 0)
        {
          if (tick % 2 == 0)
            drawSprite(g, directGraphics, sprites[0].frames[0], sprites[0].left - -1 * cameraX, sprites[0].top - sprites[0].frameHeight - -1 * cameraY, sprites[0].frameWidth, sprites[0].frameHeight, tick / 4 % sprites[0].frameCount, sprites[0].frameCount, sprites[0].direction);
        }
        else
          drawSprite(g, directGraphics, sprites[0].frames[1], sprites[0].left - -1 * cameraX - (sprites[0].direction == 1 ? 60 : 0), sprites[0].top - sprites[0].frameHeight - -1 * cameraY, sprites[0].frameWidth, sprites[0].frameHeight, tick / 4 % sprites[0].frameCount, sprites[0].frameCount, sprites[0].direction);
        drawBar(g, sprites[0].left - -1 * cameraX - 10, sprites[0].top - 50 - -1 * cameraY, ((Turret)sprites[0]).lifeMax, ((Turret)sprites[0]).life);
      }
      else if (tick / 4 % 2 == 0)
      {
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX, sprites[0].top - sprites[0].frameHeight - -1 * cameraY, 0);
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX + sprites[0].frameWidth, sprites[0].top - 20 - -1 * cameraY, 0);
      }
      else
      {
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX + sprites[0].frameWidth, sprites[0].top - sprites[0].frameHeight - -1 * cameraY, 0);
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX, sprites[0].top - 20 - -1 * cameraY, 0);
      }
    }
    if (((Turret)sprites[0]).hitTicks > 0)
      GameMidlet.drawFrame(g, imgStar, ((Turret)sprites[0]).hitX - -1 * cameraX - 10, ((Turret)sprites[0]).hitY - -1 * cameraY - 10, 22, 22, tick % 2);
  }

  /**
   * Level 1 boss: frames[0] in state 0, otherwise frames[1] shifted 40 px left when facing
   * direction 1.
   */
  void paintBoss1(Graphics g)
  {
    if (!sprites[0].active)
      return;
    if (sprites[0].left > -1 * cameraX - sprites[0].frameWidth && sprites[0].left < -1 * cameraX + midlet.getWidth())
    {
      if (!sprites[0].dying)
      {
        if (((Shooter)sprites[0]).state == 0)
          drawSprite(g, directGraphics, sprites[0].frames[0], sprites[0].left - -1 * cameraX, sprites[0].top - sprites[0].frameHeight - -1 * cameraY, sprites[0].frameWidth, sprites[0].frameHeight, tick / 4 % sprites[0].frameCount, sprites[0].frameCount, sprites[0].direction);
        else
          drawSprite(g, directGraphics, sprites[0].frames[1], sprites[0].left - -1 * cameraX - (sprites[0].direction == 1 ? 40 : 0), sprites[0].top - sprites[0].frameHeight - -1 * cameraY, sprites[0].frameWidth, sprites[0].frameHeight, tick / 4 % sprites[0].frameCount, sprites[0].frameCount, sprites[0].direction);
        drawBar(g, sprites[0].left - -1 * cameraX - 10, sprites[0].top - 50 - -1 * cameraY, ((Shooter)sprites[0]).lifeMax, ((Shooter)sprites[0]).life);
      }
      else if (tick / 4 % 2 == 0)
      {
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX, sprites[0].top - sprites[0].frameHeight - -1 * cameraY, 0);
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX + sprites[0].frameWidth, sprites[0].top - 20 - -1 * cameraY, 0);
      }
      else
      {
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX + sprites[0].frameWidth, sprites[0].top - sprites[0].frameHeight - -1 * cameraY, 0);
        g.drawImage(imgFx, sprites[0].left - -1 * cameraX, sprites[0].top - 20 - -1 * cameraY, 0);
      }
    }
    if (((Shooter)sprites[0]).hitTicks > 0)
      GameMidlet.drawFrame(g, imgStar, ((Shooter)sprites[0]).hitX - -1 * cameraX - 10, ((Shooter)sprites[0]).hitY - -1 * cameraY - 10, 22, 22, tick % 2);
  }
    
  /**
   * Picks the boss painter by levelIndex; paintGame calls it instead of paintSprites while
   * inCombat is set.
   */
  void paintBoss(Graphics g)
  {
    switch (levelIndex)
    {
      case 1:
        paintBoss1(g);
        return;
      case 2:
        paintBoss2(g);
        return;
      case 3:
        paintBoss3(g);
        return;
    }
  }

  /**
   * Draws the player at (screenX, screenY) for the current action, with screenY as the lower edge
   * and each frame drawn its height above it. Attack frames use actionTick / 4 % 2, and the sword
   * image is drawn 16 px right of screenX in mode 0 or 20 px left of it in mode 1.
   */
  void paintPlayer(Graphics g)
  {
    switch (player.state)
    {
      case 0:
        if (!player.attacking && !player.usingSpecialAttack)
        {
          drawSprite(g, directGraphics, imgPlayerBase, screenX, screenY - 33, 26, 33, tick / 3 % 2, 7, player.mode);
          break;
        }
        drawSprite(g, directGraphics, imgPlayerBase, screenX, screenY - 33, 26, 33, 5 + player.actionTick / 4 % 2, 7, player.mode);
        if (player.attacking)
          drawSprite(g, directGraphics, imgSword, screenX + (player.mode == 0 ? 16 : -20), screenY - 30, 30, 16, player.actionTick / 4 % 2, 2, player.mode);
        break;
      case 1:
        if (!player.attacking && !player.usingSpecialAttack)
        {
          if (player.mode == 0)
          {
            GameMidlet.drawFrame(g, imgPlayerBase, screenX, screenY - 33, 26, 33, 2 + tick % 3);
            break;
          }
          // Run frames 2 to 4 cycle on every tick; mode 1 uses drawFrameDirect with 7 frames.
          GameMidlet.drawFrameDirect(g, directGraphics, imgPlayerBase, screenX, screenY - 33, 26, 33, 2 + tick % 3, 7);
          break;
        }
        if (player.mode == 0)
          GameMidlet.drawFrame(g, imgPlayerBase, screenX, screenY - 33, 26, 33, 5 + player.actionTick / 4 % 2);
        else
          GameMidlet.drawFrameDirect(g, directGraphics, imgPlayerBase, screenX, screenY - 33, 26, 33, 5 + player.actionTick / 4 % 2, 7);
        if (player.attacking)
          drawSprite(g, directGraphics, imgSword, screenX + (player.mode == 0 ? 16 : -20), screenY - 30, 30, 16, player.actionTick / 4 % 2, 2, player.mode);
        break;
      case 2:
        if (!player.attacking && !player.usingSpecialAttack)
        {
          drawSprite(g, directGraphics, imgCrouch, screenX, screenY - 25, 26, 25, tick / 3 % 2, 4, player.mode);
          break;
        }
        drawSprite(g, directGraphics, imgCrouch, screenX, screenY - 25, 26, 25, 2 + player.actionTick / 4 % 2, 4, player.mode);
        if (player.attacking)
          drawSprite(g, directGraphics, imgSword, screenX + (player.mode == 0 ? 16 : -20), screenY - 25, 30, 16, player.actionTick / 4 % 2, 2, player.mode);
        break;
      case 3:
        if (!player.attacking && !player.onGround)
        {
          // jumpFrame is 20 - jumpTick: values 0, 1, 19 and 20 use frame 0, values 2, 3, 17 and 18
          // use frame 1, and the values between alternate frames 2 and 3.
          int jumpFrame = 20 - player.jumpTick;
          switch (jumpFrame)
          {
            case 0:
            case 1:
            case 19:
            case 20:
              drawSprite(g, directGraphics, imgJump, screenX, screenY - 32, 24, 32, 0, 6, player.mode);
              return;
            case 2:
            case 3:
            case 17:
            case 18:
              drawSprite(g, directGraphics, imgJump, screenX, screenY - 32, 24, 32, 1, 6, player.mode);
              return;
            default:
              drawSprite(g, directGraphics, imgJump, screenX, screenY - 32, 24, 32, 2 + jumpFrame % 2, 6, player.mode);
              return;
          }
        }
        if (!player.attacking && !player.usingSpecialAttack)
        {
          if (player.onGround)
            drawSprite(g, directGraphics, imgJump, screenX, screenY - 32, 24, 32, 0, 6, player.mode);
          break;
        }
        // Air attacks show frame 4 for actionTick 0 to 7 and frame 5 for 8 to 15.
        drawSprite(g, directGraphics, imgJump, screenX, screenY - 32, 24, 32, 4 + player.actionTick / 4 / 2, 6, player.mode);
        if (player.attacking)
          drawSprite(g, directGraphics, imgSword, screenX + (player.mode == 0 ? 16 : -20), screenY - 30, 30, 16, player.actionTick / 4 % 2, 2, player.mode);
        break;
      case 4:
        if (!player.attacking && !player.usingSpecialAttack)
        {
          if (!player.moving)
          {
            // imgClimb holds one image per facing, chosen by mode.
            GameMidlet.drawFrame(g, imgClimb[player.mode], screenX + 3, screenY - 31, 31, 31, 0);
            break;
          }
          GameMidlet.drawFrame(g, imgClimb[player.mode], screenX + 3, screenY - 31, 31, 31, tick / 4 % 2);
          break;
        }
        GameMidlet.drawFrame(g, imgClimb[player.mode], screenX + 3, screenY - 31, 31, 31, 2 + player.actionTick / 4 % 2);
        break;
      case 5:
        if (!player.attacking && !player.usingSpecialAttack)
        {
          drawSprite(g, directGraphics, imgJump, screenX, screenY - 32, 24, 32, 0, 6, player.mode);
          break;
        }
        drawSprite(g, directGraphics, imgJump, screenX, screenY - 32, 24, 32, 4 + player.actionTick / 4 / 2, 6, player.mode);
        if (player.attacking)
          drawSprite(g, directGraphics, imgSword, screenX + (player.mode == 0 ? 16 : -20), screenY - 30, 30, 16, player.actionTick / 4 % 2, 2, player.mode);
        break;
      case 6:
        if (!player.attacking && !player.usingSpecialAttack)
        {
          // The hanging frame is 37 px high but drawn 45 px above screenY, so it sits 8 px higher
          // than its height.
          drawSprite(g, directGraphics, imgHang, screenX, screenY - 45, 26, 37, 0, 5, player.mode);
          break;
        }
        drawSprite(g, directGraphics, imgHang, screenX, screenY - 45, 26, 37, 3 + player.actionTick / 4 % 2, 5, player.mode);
        if (player.attacking)
          drawSprite(g, directGraphics, imgSword, screenX + (player.mode == 0 ? 16 : -20), screenY - 40, 30, 16, player.actionTick / 4 % 2, 2, player.mode);
        break;
      case 7:
        if (!player.attacking && !player.usingSpecialAttack)
        {
          drawSprite(g, directGraphics, imgHang, screenX, screenY - 45, 26, 37, tick / 4 % 3, 5, player.mode);
          break;
        }
        drawSprite(g, directGraphics, imgHang, screenX, screenY - 45, 26, 37, 3 + player.actionTick / 4 % 2, 5, player.mode);
        if (player.attacking)
          drawSprite(g, directGraphics, imgSword, screenX + (player.mode == 0 ? 16 : -20), screenY - 40, 30, 16, player.actionTick / 4 % 2, 2, player.mode);
        break;
      case 8:
        if (!player.attacking && !player.usingSpecialAttack)
          drawSprite(g, directGraphics, imgJump, screenX, screenY - 32, 24, 32, 2 + player.jumpTick % 2, 6, player.mode);
        break;
    }
  }

  /**
   * Draws only the tiles visible through the camera. endX and endY are the first visible column
   * and row, beginX and beginY the last, clamped to the map, and dX, dY the pixel offset inside
   * the first tile. With cameraX -40, endX is 2, dX is 8 and the first column is drawn at x -8.
   */
  void paintLevelTiles(Graphics g)
  {
    int endX = cameraX * -1 / 16;
    int endY = cameraY * -1 / 16;
    int beginX = endX + 10;
    int beginY = endY + 11;
    int dX = (cameraX * -1) % 16;
    int dY = (cameraY * -1) % 16;

    // A partly scrolled tile shows one more column or row at the far edge.
    if (dX != 0) beginX++;
    if (dY != 0) beginY++;
    int xPos = 0;
    int yPos = 0;

    if (beginX >= level.cols)
    beginX = level.cols - 1;
    if (beginY >= level.rows)
    beginY = level.rows - 1;
    for (int j = endY; j <= beginY; j++)
    {
      for (int k = endX; k <= beginX; k++)
      {
        byte tile = level.tiles[j][k];
        GameMidlet.drawFrame(g, imgTiles, xPos * 16 - dX, yPos * 16 - dY, 16, 16, tile);
        xPos++;
      }
      yPos++;
      xPos = 0;
    }
  }

  /**
   * Draws the loading panel and a bar filled in proportion to loadProgress / loadMax, with the
   * product taken as a long before dividing. On a 176-px screen the inner width is 150, and
   * progress 50 of 100 fills 150 * 100 * 50 / 100 / 100 = 75 px.
   */
  void paintLoadingBar(Graphics g)
  {
    int currentColor = g.getColor();
    g.setColor( 0x000000 );
    g.fillRect( 0, 0, midlet.getWidth(), midlet.getHeight() );
    
    int panelHeight = 30;
    int panelWidth = midlet.getWidth() - 6;
    
    drawPanel( g, 3, ( ( midlet.getHeight() - panelHeight ) >> 1 ) - 30, panelWidth, panelHeight, 100, 0, 0, 250, -1, -1, 5, 2, true );
    
    int barWidth = midlet.getWidth() - 20;
    int barX = 10;
    int barHeight = 10;
    int barY = ( ( midlet.getHeight() - barHeight ) >> 1 ) - 30;
    
    drawBox( g, barX, barY, barWidth, barHeight, 0 );
    g.setColor( 0xFFFF00 );
    g.fillRect( barX + 3, barY + 3, ( int )( ( ( long )( ( barWidth - 6 ) * 100 ) * loadProgress ) / loadMax / 100L ), barHeight - 4 );
    g.setColor( currentColor );
  }

  /**
   * Pause menu box centred on screen with rows 10, 30 and 50 px below its top, matching menuIndex
   * 0 to 2 and the cursor at boxY + 10 + menuIndex * 20; the middle row shows the sound on or off
   * frame.
   */
  void paintPauseMenu(Graphics g)
  {
    int boxWidth = 100;
    int boxHeight = 70;
    int entryWidth = 27;
    int entryHeight = 13;
    
    int boxX = midlet.getWidth() - boxWidth >> 1;
    int boxY = midlet.getHeight() - boxHeight >> 1;
    
    GameMidlet.drawButton(g, boxX, boxY, boxWidth, boxHeight, 0xFDE87B, 0xFDE87B);
    
    GameMidlet.drawFrame(g, imgMenuButtons, boxX+30, boxY+10, entryWidth, entryHeight, 1);
    
    GameMidlet.drawFrame(g, imgMenuButtons, boxX+30+entryWidth, boxY+10, entryWidth, entryHeight, 2);
    
    GameMidlet.drawFrame(g, imgMenuButtons, boxX+30, boxY+30, entryWidth, entryHeight, 4);
    
    if (!midlet.midlet.soundEnabled)
      GameMidlet.drawFrame(g, imgSoundToggle, boxX+30+entryWidth, boxY+30, 14, entryHeight, 0);
    else
      GameMidlet.drawFrame(g, imgSoundToggle, boxX+30+entryWidth, boxY+30, 14, entryHeight, 1);
    
    GameMidlet.drawFrame(g, imgMenuButtons, boxX+30, boxY+50, entryWidth, entryHeight, 0);
    GameMidlet.drawFrame(g, imgMenuButtons, boxX+30+entryWidth, boxY+50, entryWidth, entryHeight, 2);
    
    GameMidlet.drawFrame(g, imgCursor, boxX+12, boxY+10+menuIndex*20, 12, 12, tick/4%2);
  }
  
  /**
   * Adds delta to the bar, or fills it when instant is set, and forces an immediate repaint. If
   * the screen is not yet in STATE_LOADING, it first calls beginLoading, which restarts progress
   * at 0.
   */
  void advanceLoading(int delta, boolean instant)
  {
    if (state != STATE_LOADING) beginLoading();
    loadProgress += delta;
    if (instant) loadProgress = loadMax;   
    if (loadProgress > loadMax) loadProgress = loadMax;
    // serviceRepaints blocks until the paint is done, so the bar is visible during the blocking
    // load that follows.
    midlet.repaint();
    midlet.serviceRepaints();
  }
    
  /**
   * Enters STATE_LOADING at 0 of 100 and paints it at once.
   */
  void beginLoading()
  {
    loadMax = FULL_PROGRESS;
    loadProgress = 0;
    state = STATE_LOADING;
    midlet.repaint();
    midlet.serviceRepaints();
  }
  
  public void onShow(){}
  
  /**
   * Hiding the screen during play opens the pause menu.
   */
  public void onHide()
  {
    if( state == STATE_PLAY ) paused = true;
  }

  /**
   * Loads the shared static images used by drawPanel, drawSoftKeys and drawMenuBox; it must run
   * before any of them draws.
   */
  static void loadButtonImages()
  {
    imgUpDown = GameMidlet.loadImage(imgUpDown, "/updown.png");
    imgSmall = GameMidlet.loadImage(imgSmall, "/small.png");
    imgMiddle = GameMidlet.loadImage(imgMiddle, "/middle.png");
    imgLeftButton = GameMidlet.loadImage(imgLeftButton, "/left.png");
    imgRight = GameMidlet.loadImage(imgRight, "/right.png");                            
    imgButtons = GameMidlet.loadImage(imgButtons, "/buttons.png");
    imgFinger = GameMidlet.loadImage(imgFinger, "/finger.png");
  }
  
  /**
   * Draws a framed gradient panel: a black outline, a white one inside it, the gradient fill and,
   * when drawButtons is set, five decoration images along the top edge. Each outline moves the box
   * one pixel further in.
   */
  static void drawPanel(Graphics g, int x, int y, int w, int h, int red, int green, int blue, int maxRed, int maxGreen, int maxBlue, int step, int bandHeight, boolean drawButtons)
  {
    int RGB1 = 16777215;
    int RGB2 = 0;
    int i = g.getColor();

    g.setColor(RGB2);
    g.drawRect(x, y, w, h);
    x++;
    y++;
    w -= 2;
    h -= 2;
    g.setColor(RGB1);
    g.drawRect(x, y, w, h);
    x++;
    y++;
    w--;
    h--;

    drawGradient(g, x, y, w, h, red, green, blue, maxRed, maxGreen, maxBlue, step, bandHeight);
    if (drawButtons)
    {
      g.drawImage(imgMiddle, x + (w - imgMiddle.getWidth() >> 1), y - imgMiddle.getHeight(), 0);
      g.drawImage(imgSmall, x + (w / 2 - imgSmall.getWidth()) / 2, y - imgSmall.getHeight(), 0);
      g.drawImage(imgLeftButton, x - imgLeftButton.getWidth() / 2, y - imgLeftButton.getHeight() / 2, 0);
      g.drawImage(imgSmall, x + (w / 2 - imgSmall.getWidth()) / 2 + w / 2, y - imgSmall.getHeight(), 0);
      g.drawImage(imgRight, x + w - imgRight.getWidth() / 2, y - imgRight.getHeight() / 2, 0);
    }
    g.setColor(i);
  }
  
  // fills the box in horizontal bands, raising each colour channel by step up to its maximum (negative maximum: channel stays)
  static void drawGradient(Graphics g, int x, int y, int w, int h, int red, int green, int blue, int maxRed, int maxGreen, int maxBlue, int step, int bandHeight)
  {
    int col = g.getColor();
    
    int r1 = red;
    int g1 = green;
    int b1 = blue;
    // With h 37 and bandHeight 2 there are 18 bands and 1 leftover row.
    int rest = h % bandHeight;
    int bands = h / bandHeight;
    
    for (int i = 0; i < bands; i++)
    {
      g.setColor(r1, g1, b1);
      g.fillRect(x, y + i * bandHeight, w, bandHeight);
      if (maxBlue >= 0)
      {
        b1 += step;
        if (b1 > maxBlue)
          b1 = maxBlue;
      }
      if (maxRed >= 0)
      {
        r1 += step;
        if (r1 > maxRed)
          r1 = maxRed;
      }
      if (maxGreen >= 0)
      {
        g1 += step;
        if (g1 > maxGreen)
          g1 = maxGreen;
      }
    }
    // The leftover rows take the last band's colour, because the increments after the final
    // setColor are never applied; with no full band, the caller's colour is used.
    g.fillRect(x, y + bands * bandHeight, w, rest);
    g.setColor(col);
  }
  
  static void setFadeColorLater() {}
  
  /**
   * Draws the rectangle (cutX, cutY, cutW, cutH) of img at (pX, pY) by clipping to the target area
   * and offsetting the whole image, then resets the clip to the full screen rather than to the
   * previous clip.
   */
  public static void drawFrameClipped(Graphics g, Image img, int pX, int pY, int cutX, int cutY, int cutW, int cutH)
  {
    g.setClip(pX, pY, cutW, cutH);  
    g.drawImage(img, pX - cutX, pY - cutY, 0);
    g.setClip(0, 0, midlet.getWidth(), midlet.getHeight());
  }
  
  /**
   * Draws a menu panel with one item per line and a pointer at the selected line; the pointer
   * shifts 2 px every 6 ticks.
   */
  void drawMenuBox(Graphics g, String[] items, int posX, int posY, int width, int height, int selected)
  {
    drawPanel(g, posX, posY, width, height, 0, 0, 100, -1, -1, 255, 5, 3, true);
    
    int oldColor = g.getColor();
    g.setColor(255, 255, 255);
    
    int lineHeight = GameScreen.font.getHeight();
    for (int i = 0; i < items.length; i++)
    {
      g.drawString(items[i], posX + 30, posY + 5 + i * lineHeight, 0);
    }
    
    g.drawImage(imgFinger, posX+5+(tick/6%2)*2, posY+5+selected*lineHeight, 0);
    g.setColor(oldColor);
  }
}
