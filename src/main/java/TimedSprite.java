/*
 * Wraps a Creature that switches an expired flag on a timer. When the countdown reaches 0 it
 * becomes expired; 30 ticks later it clears, and the countdown restarts at 30.
 */
import javax.microedition.lcdui.Image;

public class TimedSprite extends Creature
{
 final byte PERIOD = 30;
 boolean expired = false;
 byte countdown;
 byte resetValue;
 public TimedSprite( GameScreen2 world, byte direction, int spawnX, int spawnY, Image[] sprite, byte width, byte height, byte frameCount, byte velocity, byte kind, byte countdown )
 {
  super( world, direction, spawnX, spawnY, sprite, width, height, frameCount, velocity, kind);
  expired = false;
  this.countdown = countdown;
  resetValue = frameCount;
 }
 public void update()
 {
  patrol();
 }
 public void patrol()
 {
  // Each tick forces the sprite active and not dying. With a countdown of 5 it expires on update
  // 5, clears on update 35 and expires again on update 65.
  active = true;
  dying = false;
  countdown--;
  if( countdown == 0 )
  {
   expired = true;
   frameCount = resetValue;
  }
  else
  if( countdown == -PERIOD )
  {
   expired = false;
   frameCount = 1;
   countdown = PERIOD;
  }
 }
}
