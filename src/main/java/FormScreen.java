/*
 * Builds and runs the input forms for two canvas states: state 4 gets a sound on/off choice and
 * state 6 gets a name entry for the score. show() builds the form for the current game.state and
 * attaches the back command. commandAction dispatches on the same state and applies the input.
 * closeForm() then drops the form and the singleton, and the display returns to the canvas with a
 * new pendingState.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class FormScreen implements CommandListener
{
 GameScreen game = null;
 static FormScreen instance = null;
 public Form form = null;
 Command backCommand;
 Command okCommand;
 ChoiceGroup soundChoice = null;
 TextField nameField;
 public FormScreen( GameScreen gform )
 {
  game = gform;
 }
 /**
  * Creates one shared instance on first use. gform is ignored while an instance exists, and
  * closeForm() resets it so the next call binds a new one.
  */
 public static FormScreen getInstance( GameScreen gform )
 {
  if( instance == null )
   instance = new FormScreen( gform );
  return instance;
 }
 public void show()
 {
  backCommand = new Command ("Назад",Command.SCREEN,1);
  // The build step must come before the back command is added, because both build methods replace
  // form.
  switch( game.state )
  {
   case 4:
   {
    buildSettingsForm();
   }
   break;
   case 6:
   {
    buildRatingForm();
   }
   break;
   default:break;
  }
  form.addCommand(backCommand);
  form.setCommandListener(this);
 }
 void buildRatingForm()
 {
  form = new Form( "Рейтинг" );
  okCommand = new Command( "Выбор", Command.SCREEN, 1 );
  // The name is limited to 4 characters.
  nameField = new TextField("Имя", "", 4, TextField.INITIAL_CAPS_WORD );
  form.append( nameField );
  form.addCommand(okCommand);
 }
 void buildSettingsForm()
 {
  form = new Form("Настройка");
  okCommand = new Command( "Выбор", Command.SCREEN, 1 );
  // Index 0 means sound on and index 1 means off; handleSettingsCommand reads the selection by
  // that index.
  soundChoice = new ChoiceGroup( "Звук", Choice.EXCLUSIVE );
  soundChoice.append( "Да" , null );
  soundChoice.append( "Нет" , null);
  if( game.midlet.soundEnabled )
   soundChoice.setSelectedIndex( 0, true );
  else
   soundChoice.setSelectedIndex( 1, true );
  form.append( soundChoice );
  form.addCommand(okCommand);
 }
 public void commandAction( Command c, Displayable d )
 {
  // Commands arriving in any state other than 4 or 6 are ignored.
  switch( game.state )
  {
   case 4:
   {
    handleSettingsCommand( c, d );
   }
   break;
   case 6:
   {
    handleNameCommand( c, d );
   }
   break;
  }
 }
 void handleNameCommand( Command c, Displayable d )
 {
  // Only OK saves the score, and an empty or all-space name is saved as "---". Any other command
  // skips straight to closing.
  if( c.equals( okCommand ) )
  {
   String name = nameField.getString().trim();
   if( name == null || name.length() == 0 )
    name = "---";
   GameMidlet.saveScore( name, game.score );
  }
  // closeForm() must run while game.state is still 4 or 6, since it picks which fields to clear
  // from it.
  closeForm();
  game.pendingState = 3;
  game.midlet.display.setCurrent(game);
 }
 void handleSettingsCommand( Command c, Displayable d )
 {
  if( c.equals( okCommand ) )
  {
   if( soundChoice.getSelectedIndex() == 0 )
   {
    // The choice is applied through GameMidlet.setSoundOn and mirrored in midlet.soundEnabled,
    // which buildSettingsForm reads to preselect the choice next time.
    GameMidlet.setSoundOn( true );
    game.midlet.soundEnabled = true;
    }
   else
   {
    GameMidlet.setSoundOn( false );
    game.midlet.soundEnabled = false;
   }
   closeForm();
   game.pendingState = 1;
   game.midlet.display.setCurrent(game);
  }
  else
  if( c.equals( backCommand ) )
  {
   closeForm();
   game.pendingState = 1;
   game.midlet.display.setCurrent(game);
  }
 }
 private void closeForm()
 {
  switch( game.state )
  {
   case 4:
   {
    clearSettingsFields();
   }
   break;
   case 6:
   {
    clearNameFields();
   }
   break;
  }
  // Clearing instance makes getInstance build a fresh FormScreen next time; System.gc() asks the
  // VM to reclaim the dropped form.
  form = null;
  instance = null;
  System.gc();
 }
 private void clearNameFields()
 {
  okCommand = null;
  nameField = null;
 }
 private void clearSettingsFields()
 {
  okCommand = null;
  soundChoice = null;	 
 }
}
