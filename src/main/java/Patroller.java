/**
 * Moves a patrolling box 4 units per fly() call once start() has made it alive with a 16 by 10
 * size, increasing left for direction 0 and decreasing it for 1. After each step it asks the game
 * about walls and solids. A wall result of 1 or a solid result of 3 makes it wait, and it dies on
 * the fourth waiting call, as the timer runs 2, 1, 0, -1.
 */
public class Patroller extends Rect
{
 GameScreen2 game = null;
 public static final byte STATE_MOVING = 0;
 public static final byte STATE_WAITING = 1;
 byte direction = 0;
 byte waitTimer = 3;
 boolean alive = false;
 byte state = STATE_MOVING;
 byte type = 0;
 public Patroller( GameScreen2 game )
 {
  this.game = game;
  alive = false;
 }
 public void start( byte direction, int left, int top )
 {
  this.direction = direction;
  alive = true;
  this.left = left;
  this.top = top;
  width = 16;
  height = 10;
  state = Patroller.STATE_MOVING;
 }
 void enterWait()
 {
  state = STATE_WAITING;
  waitTimer = 3;
 }
 void fly()
 {
  if( alive == false )
   return;
  switch( state )
  {
   case STATE_MOVING:
   {
    switch( direction )
    {
     case 0:
     {
      left += 4;
     }
     break;
     case 1:
     {
      left -= 4;
     }
     break;
     default: break;
    }
    switch( game.collideWall( left, top, false, (byte) 0, (byte) 20, direction ) )
    {
     case 1:
     {
      enterWait();
      return;
     }
     default:
     {
      if( game.collideSolid( left, top, (byte) 1, direction ) == 3 )
       enterWait();
     } 
    }
   }
   break;
   case STATE_WAITING:
   {
    waitTimer--;
    if( waitTimer < 0 )
    {
     alive = false;
    }
   }
   break;
   default:break;
  }
 }
}
