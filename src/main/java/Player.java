/**
 * Drives a game character with a byte state that update() advances once per tick: 3 is a jump arc,
 * 8 a pull-up, 5 a fall until the game reports ground, which sets 0. mode picks the facing used by
 * move(), climb() and moveHanging(), with 0 increasing posX and 1 decreasing it. A special attack
 * spends energy, creates part sprites and moves them each tick until its timer runs out. Position
 * changes are passed on through game.setCamera.
 */
public class Player
{
 GameScreen2 game = null;
 byte state = 0;
 byte mode = 0;
 int posX = 50;
 int posY = 50;
 final byte baseSpeed = 4;
 byte jumpTick = 0;
 boolean attacking = false;
 boolean usingSpecialAttack = false;
 boolean moving = false;
 byte actionTick = 0;
 byte life = 55;
 byte maxLife = 55;
 /**
  * addEnergy keeps energy between 0 and maxEnergy, but the starting value and tryLaunch do not go
  * through it.
  */
 byte energy = 30;
 byte maxEnergy = 55;
 /**
  * -1 means no special attack is chosen; tryLaunch launches only indexes above 1.
  */
 byte specialAttack = -1;
 public boolean acted = false;
 boolean onGround = false;
 boolean flashing = false;
 byte blinkTimer = 0;
 boolean launched = false;
 int launchTimer = 0;
 byte activeAttack = -1;
 Sprite parts[] = null;
 public Player( GameScreen2 game )
 {
  this.game = game;
  state = 0;
  mode = 0;
  attacking = false;
  usingSpecialAttack = false;
  // The player starts in the falling state, so it drops until collideSolid reports ground.
  state = 5;
 }
 public void attack()
 {
  actionTick = 8;
  attacking = true;
  moving = true;
  usingSpecialAttack = false;
 }
 public void useSpecialAttack()
 {
  // A special attack already running blocks a new launch, although the action timer is still not
  // started.
  if( launched == false )
  {
   actionTick = 8;
   usingSpecialAttack = true;
   attacking = false;
   moving = true;
   tryLaunch();
  }
 }
 void tryLaunch()
 {
  if( specialAttack == -1 || specialAttack <= 1 )
   return;
  // costs are stored as negative values
  if( energy < (game.level.energyCost[ specialAttack ]*-1) )
  {
   return;
  }
  activeAttack = specialAttack;
  launched = true;
  // update() decrements before it tests, so an effectTime of 5 moves the parts 4 times and then
  // clears them.
  launchTimer = game.level.effectTime[ specialAttack ];
  // Only indexes 2, 3, 4 and 6 create sprites; any other index leaves parts as it was.
  createParts( activeAttack );
  // The cost is negative, so adding it spends energy: with a cost of -10 and energy 12 the check
  // passes and energy drops to 2.
  energy += game.level.energyCost[ activeAttack ];
 }
 void createParts( byte index )
 {
  switch( index )
  {
   case 2:
   {
    parts = new Sprite[2];
    for( int i = 0; i < parts.length; i++ )
    {
    parts[ i ] = new Sprite( game, posX, posY - 30, 15, 15 );
    }
   }
   break;
   case 3:
   {
    parts = new Sprite[3];
    for( int i = 0; i < parts.length; i++ )
    {
    parts[ i ] = new Sprite( game, posX, posY - 30, 16, 16 );
    // Copying mode into kind makes updateParts drift these parts toward the player's facing.
    parts[ i ].kind = mode;
    }
   }
   break;
   case 4:
   {
    parts = new Sprite[2];
    for( int i = 0; i < parts.length; i++ )
    {
    parts[ i ] = new Sprite( game, posX, posY - 30, 40, 50 );
    parts[ i ].kind = mode;
    }
   }
   break;
   case 6:
   {
    parts = new Sprite[2];
    for( int i = 0; i < parts.length; i++ )
    {
    parts[ i ] = new Sprite( game, posX + 5, posY - 30, 15, 13 );
    }
    // The two parts start with opposite kinds, which updateParts swaps every 4 ticks.
    parts[ 0 ].kind = 0;
    parts[ 1 ].kind = 1;
   }
   break;
   default:
   {
   }
  }
 }
 public void jump()
 {
  // A full jump lasts 20 ticks and checks collisions, while align() gives a 10-tick arc with
  // onGround true that does not.
  state = 3;
  jumpTick = 20;
  moving = false;
  onGround = false;
 }
 public void pullUp()
 {
  state = 8;
  jumpTick = 7;
  // The instant 37-unit lift is followed in state 8 by steps of 1 through 7 units, 28 more in all,
  // before falling.
  posY = posY - 37;
  game.setCamera( posX, posY );
  moving = false;
 }
 public void align()
 {
  state = 3;
  jumpTick = 10;
  moving = false;
  onGround = true;
 }
 public void update()
 {
  if( flashing )
  {
   blinkTimer--;
   if( blinkTimer <= 0 )
    flashing = false;
  }
  switch( state )
  {
   case 3:
   {
    if( state == 4 )
    break;
    jumpTick--;
    if( jumpTick < 0 )
    {
     state = 5;
     moving = false;
     break;
    }
    if( onGround == false )
    {
     // rises during the first half of the jump, then sinks
     posY = posY + ((20 - jumpTick) <= 10 ? -1 * (20 - jumpTick) : 1 * ((20 - jumpTick) - 10));
     // With k = 20 - jumpTick running 1 to 20, the player rises 1+...+10 = 55 and then sinks 55,
     // ending where it began. posY is never allowed below 31.
     if( ( posY - 31 ) < 0 )
      posY = 31;
     // Result 1 cuts the jump short into a fall; result 4 snaps to the grid and enters state 6.
     byte earlyGround = game.collideSolid( posX, posY, (byte) 0, mode );
     if( earlyGround == 1 )
      state = 5;
     else
     if( earlyGround == 4 )
     {
      // Rounds up to the next 16-unit row offset by 37: posY 60 gives ((23/16)+1)*16+37 = 69.
      posY = ( ( posY - 37 ) / 16 + 1 ) * 16 + 37;
      state = 6;
      game.pendingKey = -99;
     }
     game.setCamera( posX, posY );
     break;
    }
    // The short arc rises 1+...+5 = 15 and sinks 15 over 10 ticks.
    posY = posY + ((10 - jumpTick) <= 5 ? -1 * (10 - jumpTick) : 1 * ((10 - jumpTick) - 5));
    game.setCamera( posX, posY);
   }
   break;
   case 5:
   {
    // Falls 4 units per tick; on landing posY snaps to one above a multiple of 16, so posY 70
    // becomes 63.
    posY = posY + 4;
    switch( game.collideSolid( posX, posY, state, mode ) )
    {
     case 1:
     {
      posY = (posY / 16) * 16 - 1;
      state = 0;
     }
     break;
     case 4:
     { 
      posY = ( ( posY - 37 ) / 16 + 1 ) * 16 + 37;
      state = 6;
      game.pendingKey = -99;
     }
     break;
     default:break;
    }
    game.setCamera( posX, posY );
   }
   break;
   case 8:
   {
    jumpTick--;
    if( jumpTick < 0 )
    {
     state = 5;
     moving = false;
     break;
    }
    else
     posY = posY - ( 7 - jumpTick );
    game.setCamera( posX, posY );
   }
   break;
   default:break;
  }
  // An actionTick of 8 keeps the attack flags set for 9 updates, because they are cleared only
  // when the tick reaches -1.
  if( attacking == true )
  {
   actionTick--;
   if( actionTick < 0 )
   {
    attacking = false;
    usingSpecialAttack = false;
   }
  }
  else
  if( usingSpecialAttack == true )
  {
   actionTick--;
   if( actionTick < 0 )
   {
    usingSpecialAttack = false;
    attacking = false;
   }
  }
  if( launched == true )
  {
   launchTimer --;
   if( launchTimer > 0 )
   {
    updateParts();
   }
   else
   {
    // Clearing activeAttack and parts lets the next tryLaunch create fresh sprites.
    launched = false;
    parts = null;
    activeAttack = -1;
   }
  }
 }
 /**
  * The probe x is moved 21 units when mode is 0. Going up tries 16 units, keeps a net 4 when the
  * spot is free and undoes the step on result 1.
  */
 public void climb( byte direction )
 {
  acted = true;
  switch( direction )
  {
   case 2:
   {
    posY -= 16;
    switch( game.collideSolid( posX + (mode == 0 ? 21 : 0), posY, state, mode ) )
    {
     case 0:
     {
      posY += 12;
      game.setCamera( posX, posY);
     }
     break;
     case 1:
     {
      posY += 16;
     }
     break;
     default:break;
    }
   }
   break;
   case 3:
   {
    posY += 4;
    switch( game.collideSolid( posX + (mode == 0 ? 21 : 0), posY, state, mode ) )
    {
     case 0:
     {
      game.setCamera( posX, posY );
     }
     break;
     case 1:
     {
      // Blocked while going down, the player steps back, moves off sideways by 9 or 6 depending on
      // mode and starts falling.
      posY -= 4;
      if( mode == 1 )
       posX += 9;
      else
       posX -= 6;
      game.setCamera( posX, posY );
      state = 5;
      game.pendingKey = -99;
     }
     break;
     default:break;
    }
   }
   break;
   default: break;
  }
 }
 /**
  * Each call slides 4 units along the bar; result 1 undoes the step and drops the player. Both
  * handled modes return, so only other modes reach the last camera update.
  */
 public void moveHanging()
 {
  switch( mode )
  {
   case 0:
   {
    posX += 4;
    switch( game.collideBar( posX, posY, state, mode ) )
    {
     case 1:
     {
      posX -= 4;
      state = 5;
      game.setCamera( posX, posY );
      return;
     }
     default:
     {
      game.setCamera( posX, posY );
      return;
     }
    }
   }
   case 1:
   {
    posX -= 4;
    switch( game.collideBar( posX, posY, state, mode ) )
    {
     case 1:
     {
      posX += 4;
      state = 5;
      game.setCamera( posX, posY );
      return;
     }
     default:
     {
      game.setCamera( posX, posY );
      return;
     }
    }
   }
   default: break;
  }
  game.setCamera( posX, posY );
 }
 public void addEnergy( byte add )
 {
  energy += add;
  if( energy> maxEnergy )
   energy = maxEnergy;
  if( energy < 0 )
   energy = 0;
 }

 /**
  * Step 4 units, undo it if collideWall returns 1, enter state 4 on 2, then fall when collideSolid
  * reports 3.
  */
 public void move()
 {
  switch( mode )
  {
   case 0:
    {
     if(  state == 4 )
      break;
     posX += 4;
     switch( game.collideWall( posX, posY, true, state, (byte) 26, mode ) )
     {
      case 1:
      {
       posX -= 4;
       game.setCamera( posX, posY );
       return;
      }
      case 2:
      {
        state = 4;
        // Snaps posX against the grid, so posX 100 gives (122/16)*16-21 = 91. Case 2 falls through
        // to the solid check.
        posX = ((posX + 22) / 16) * 16 - 21;
      }
     }
     if( game.collideSolid( posX, posY, state, mode ) == 3 )
      state = 5;
     // Past the right edge posX is clamped to mapWidth - 23 without a camera update.
     if( posX <= (game.level.mapWidth - 23 ) )
      game.setCamera(posX, posY);
     else
      posX = game.level.mapWidth - 23;
    }
    break;
   case 1:
    {
     if(  state == 4 )
      break;
     posX -= 4;
     switch( game.collideWall( posX, posY, true, state, (byte) 26, mode ) )
     {
      case 1:
      {
       posX += 4;
       game.setCamera( posX, posY );
       return;
      }
      case 2:
      {
        state = 4;
      }
     }
     if( game.collideSolid( posX, posY, state, mode ) == 3 )
      state = 5;
     // At the left edge the step is undone instead of clamped.
     if( posX >= 0 )
      game.setCamera(posX, posY);
     else
      posX += 4;
    }
    break;
   default: break;
  }
 }
 void updateParts()
 {
  switch( activeAttack )
  {
   case 2:
   {
    if( parts == null )
     return;
    // The phase flips every 4 ticks: launchTimer 8 to 11 gives 0 and 12 to 15 gives 1, so the two
    // parts swing past each other by 12 units per tick.
    if( (launchTimer/4)%2 == 0  )
    {
    parts[ 0 ].left += 12;
    parts[ 1 ].left-= 12;
    }
    else
    {
    parts[ 1 ].left += 12;
    parts[ 0 ].left -= 12;
    }
    // parts follow the player
    parts[ 0 ].left += posX - parts[ 0 ].startLeft;
    parts[ 0 ].top += posY - 30 - parts[ 0 ].startTop;
    parts[ 0 ].startLeft = posX;
    parts[ 0 ].startTop = posY - 30;
    parts[ 1 ].left += posX - parts[ 1 ].startLeft;
    parts[ 1 ].top += posY - 30 - parts[ 1 ].startTop;
    parts[ 1 ].startLeft = posX;
    parts[ 1 ].startTop = posY - 30;
   }
   break;
   case 3:
   {
    if( parts == null )
     return;
    // Parts fall 15 units per tick and drift 2, 4 and 6 units for indexes 0 to 2, in the direction
    // set by kind.
    for( int i = 0; i < parts.length; i++ )
    {
     if( parts[ i ].kind == 0 )
     {
      parts[ i ].left += (i+1)*2; ;
      parts[ i ].top += 15;
     }
     else
     {
      parts[ i ].left -= (i+1)*2;
      parts[ i ].top += 15;
     }
    }
   }
   break;
   case 4:
   {
    if( parts == null )
     return;
    // These parts rise 15 units per tick and drift 6 and 12 units sideways.
    for( int i = 0; i < parts.length; i++ )
    {
     if( parts[ i ].kind == 0 )
     {
      parts[ i ].left += (i+1)*6;
      parts[ i ].top -= 15;
     }
     else
     {
      parts[ i ].left -= (i+1)*6;
      parts[ i ].top -= 15;
     }
    }
   }
   break;
   case 6:
   {
    if( parts == null )
     return;
    // Same 4-tick phase as case 2, but the swing is vertical and the two kinds trade places with
    // it.
    if( (launchTimer/4)%2 == 0  )
    {
    parts[ 0 ].top += 12;
    parts[ 1 ].top-= 12;
    parts[ 0 ].kind = 1;
    parts[ 1 ].kind = 0;
    }
    else
    {
    parts[ 1 ].top += 12;
    parts[ 0 ].top -= 12;
    parts[ 0 ].kind = 0;
    parts[ 1 ].kind = 1;
    }
    parts[ 0 ].left += posX + 5 - parts[ 0 ].startLeft;
    parts[ 0 ].top += posY - 30 - parts[ 0 ].startTop;
    parts[ 0 ].startLeft = posX + 5;
    parts[ 0 ].startTop = posY - 30;
    parts[ 1 ].left += posX + 5 - parts[ 1 ].startLeft;
    parts[ 1 ].top += posY - 30 - parts[ 1 ].startTop;
    parts[ 1 ].startLeft = posX + 5;
    parts[ 1 ].startTop = posY - 30;
   }
   break;
  }
 }
 public void blink()
 {
  flashing = true;
  // update() clears flashing after 30 calls.
  blinkTimer = 30;
 }
}
