import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Every handler is empty, so these window events change nothing; sculptor is stored but not read
 * here.
 */
class ABSculptor$1 extends WindowAdapter
{
    private final ABSculptor sculptor;

    ABSculptor$1(ABSculptor absculptor)
    {
        sculptor = absculptor;
    }
	public void windowClosing(WindowEvent windowevent)
    {}

	public void windowDeiconified(WindowEvent windowevent)
    {}

	public void windowIconified(WindowEvent windowevent)
    {}
}
