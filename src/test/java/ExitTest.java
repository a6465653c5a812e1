import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
  @Test
  public void rightSoftKeyInTheMenuEndsTheMidlet() throws Exception {
    Phone.start();
    Phone.toMenu();
    Phone.press(Phone.SOFT_RIGHT);
    Thread.sleep(500);
    System.out.println("after exit " + ((Thread) Phone.get("gameThread")).isAlive());
  }
}
