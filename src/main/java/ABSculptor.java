import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The sculptor's window; it only registers its window listener.
 */
class ABSculptor extends JFrame
{
    ABSculptor()
    {
        /*
         * Every handler is empty, so these window events change nothing.
         */
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent windowEvent)
            {}

            public void windowDeiconified(WindowEvent windowEvent)
            {}

            public void windowIconified(WindowEvent windowEvent)
            {}
        });
    }
}
