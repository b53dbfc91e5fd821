import javax.microedition.lcdui.Image;

public class TimedSprite extends Creature
{
 final byte PERIOD = 30;
 boolean expired = false;
 byte countdown;
 byte resetValue;
 public TimedSprite( GameScreen2 gform, byte trajectory, int startLeft, int startTop, Image[] rFrames, byte fps, byte uscale, byte deadTimer, byte stuffTimer, byte fullWidth, byte countdown )
 {
  super( gform, trajectory, startLeft, startTop, rFrames, fps, uscale, deadTimer, stuffTimer, fullWidth);
  expired = false;
  this.countdown = countdown;
  resetValue = deadTimer;
 }
 public void update()
 {
  patrol();
 }
 public void patrol()
 {
  active = true;
  dying = false;
  countdown--;
  if( countdown == 0 )
  {
   expired = true;
   frameDelay = resetValue;
  }
  else
  if( countdown == -30 )
  {
   expired = false;
   frameDelay = 1;
   countdown = PERIOD;
  }
 }
}
