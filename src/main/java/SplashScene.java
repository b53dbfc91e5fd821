/*
 * Plays a splash animation on a black canvas. A figure cut from a sprite sheet drops to two thirds
 * of the screen height and steps through a frame sequence, then a second sprite bounces with
 * damping while a text line fades from black to white. update() advances one tick at a time
 * through stages selected by yPos, dropped, fadeR and frameTick, and paint() draws from the same
 * fields. Once the fade reaches white and a short hold passes, it sets canvas.pendingState to 1. A
 * phase 0 stage shows endImage on white until 60 ticks pass or a key is pressed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScene implements Screen
{
 GameScreen canvas = null;
 static SplashScene instance = null;
 public Image spriteSheet = null;
 public Image endImage = null;	
 /**
  * Rows are indexed by frameIndex. Frames 0 to 7 are the falling figure's sequence, and frame 8 is
  * the bouncing sprite drawn once dropped is set.
  */
 int frames[][] = null;
 int frameTick = 0;
 int counter = 0;
 int yPos = 0;
 int targetY = 0;
 int frameIndex = 0;
 boolean dropped = false;
 int bounceSpeed = 0;
 int bounceY = 0;
 /**
  * fadeR doubles as a stage flag: 0 means the fade has not begun, and paint draws the text only
  * when it is non-zero.
  */
 int fadeR = 0;
 int fadeG = 0;
 int fadeB = 0;
 int phase = 1;
 int getFrameWidth( int frameIndex )
 {
  return frames[ frameIndex ][2];
 }
 int getFrameHeight( int frameIndex )
 {
  return frames[ frameIndex ][3];
 }
 public void keyReleased( int keyCode )
 {
 }
 public void onShow()
 {
 }
 public void onHide()
 {
 }
 public static SplashScene getInstance( GameScreen canvas )
 {
  if( instance == null )
   instance = new SplashScene( canvas );
  return instance;
 }
 public SplashScene( GameScreen canvas )
 {
  this.canvas = canvas;
  // Starts in phase 0; init() switches to phase 1.
  phase = 0;
 }
 public void release()
 {
  spriteSheet = null;
  frames = null;
  endImage = null;
  instance = null;
  System.gc();
 }
 public void init()
 {
  GameScreen2.loadButtonImages();
  // x, y, width, height of each frame in the sprite sheet
  frames = new int[][]{
                        {0,0,15,29},
                        {15,0,17,26},
                        {32,0,24,15},
                        {32,15,29,16},
                        {61,0,40,39},
                        {101,0,43,52},
                        {0,31,33,31},
                        {0,62,88,77},
                        {88,52,50,51}
                      };
  phase = 1;
  spriteSheet = GameMidlet.loadImage( spriteSheet, "/lxs.png" );
  frameTick = 0;
  counter = 0;
  yPos = 0;
  // Divides before multiplying, so a height of 320 gives 106*2 = 212.
  targetY = canvas.getHeight()/3 * 2 ;
  frameIndex = 0;
  dropped = false;
  bounceSpeed = 0;
  bounceY = 0;
 }
 public void update()
 {
  if( phase == 0 )
  {
   frameTick++;
   if( frameTick > 60 )
   {
   phase = 1;
   frameTick = 0;
   }
   return;
  }
  // Descent runs only while frameTick is 0; later stages reset frameTick to 1, never 0, so raising
  // yPos at tick 12 cannot restart the fall. Steps of 10 px stop yPos at the first multiple of 10
  // not below targetY (220 for 212), with frame 1 shown once within 20 px.
  if( ( yPos < targetY ) && frameTick == 0  )
  {
   if( yPos + 10 * 2 >= targetY )
    frameIndex = 1;
   yPos = yPos + 10;
  }
  else
  if( dropped == false )
  {
   frameTick++;
   if( frameTick < 12 )
   {
    // Ticks 1-2 show frame 2, ticks 3-5 frame 3, ticks 6-8 frame 4 and ticks 9-11 frame 5.
    frameIndex = 2 + (frameTick/3);
   }
   else
   if( frameTick < 15 )
   {
    if( frameTick == 12 )
    {
     // Raises the base once by frame 5's height minus 20 (net 32 px), then by 2 px per tick
     // through tick 14.
     yPos = yPos - frames[ 5 ][ 3 ];
     yPos = yPos + 20;
    }
    yPos -= 2;
    frameIndex = 6;
   }
   else
   if( frameTick < 16 )
   {
    frameIndex = 7;
    yPos -= 1;
    // Only tick 15 gets here, so the bounce starts 10 px above the figure's base with speed 10.
    if( frameTick == 15 )
    {
     dropped = true;
     bounceY = yPos - 10;
     frameTick = 1;
     bounceSpeed = 10;
    }
   }
  }
  else
  if( fadeR == 0 )
  {
   frameTick++;
   if( frameTick < 20 )
   {
    // frameTick/2 changes parity every two ticks, giving two steps up then two down. Each step is
    // speed/2 px and speed drops by one per step: 5 and 4 up, 4 and 3 down, 3 and 2 up, and so on
    // toward zero.
    if( (frameTick/2)%2 == 0 )
    {
     bounceY = bounceY + bounceSpeed/2;
     bounceSpeed--;
    }
    else
    {
     bounceY = bounceY - bounceSpeed/2;
     bounceSpeed--;
    }
    if( frameTick == 13 )
    {
     // Setting fadeR to 1 rather than 0 leaves this stage, since fadeR == 0 no longer matches.
     fadeR = 1;
     fadeB = 1;
     fadeG = 1;
     frameTick = 1;
    }
   }
  }
  else
  if( fadeR == 255 && fadeG == 255 && fadeB == 255 )
  {
    // Holds full white for 9 more ticks before requesting state 1.
    frameTick++;
    if( frameTick == 10 )
    {
     canvas.pendingState = 1;
    }
  }
  else
  {
   // Counting from 1 in steps of 10 reaches 251, then clamps to 255, taking 26 ticks.
   fadeR += 10;
   fadeG += 10;
   fadeB += 10;
   if( fadeR >= 255 )
    fadeR = 255;
   if( fadeG >= 255 )
    fadeG = 255;
   if( fadeB >= 255 )
    fadeB = 255;
  }
 }
 public void paint( Graphics g )
 {
  if( phase == 0 )
  {
   g.setColor( 255, 255, 255 );
   g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
   g.drawImage( endImage, ( canvas.getWidth() - endImage.getWidth() ) >> 1, ( canvas.getHeight() -  endImage.getHeight() ) >> 1, 0 );
   return;
  }
  g.setColor( 0, 0, 0 );
  g.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
  // Sprites are centred horizontally with their bottom edge at yPos or bounceY.
  drawFrame( g, spriteSheet,
                  ( ( canvas.getWidth() - getFrameWidth( frameIndex ) ) >> 1 ), yPos - getFrameHeight( frameIndex ),
                  frames[ frameIndex ][ 0 ], frames[ frameIndex ][ 1 ], frames[ frameIndex ][ 2 ], frames[ frameIndex ][ 3 ] );
  if( dropped )
   drawFrame( g, spriteSheet,
                  ( ( canvas.getWidth() - getFrameWidth( 8 ) ) >> 1 ), 0 + bounceY - getFrameHeight( 8 ),
                  frames[ 8 ][ 0 ], frames[ 8 ][ 1 ], frames[ 8 ][ 2 ], frames[ 8 ][ 3 ] );
  if( fadeR != 0 )
  {
   g.setColor( fadeR, fadeG, fadeB );
   String s1 = "@Example Soft";
   g.drawString( s1, ( canvas.getWidth() - GameScreen.font.stringWidth( s1 ) ) >> 1, yPos + GameScreen.font.getHeight()*2, 0 );
  }
  g.setColor( 255, 255, 255 );
 }
 public void drawFrame( Graphics g, Image img, int startLeft, int startTop, int rLeft, int rTop, int rWidth, int rHeight )
 {
  // Clips to the target rectangle and offsets the whole sheet so the source region lands at
  // (startLeft, startTop). Resetting the clip afterwards keeps later fills unclipped.
  g.setClip( startLeft, startTop, rWidth, rHeight );
  g.drawImage( img, startLeft - rLeft, startTop - rTop, 0 );
  g.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
 }
 public void keyPressed( int keyCode )
 {
  // Pushing frameTick past 60 ends the phase 0 wait on the next update.
  if( phase == 0 )
   frameTick = 100;
 }
}
