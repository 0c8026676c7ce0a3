import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Keeps a reference to the maker; closing, iconifying and deiconifying the window have no effect.
 */
class MakerWindowListener extends WindowAdapter
{
	private final ABPhantoMaker maker;

	MakerWindowListener(ABPhantoMaker aMaker)
	{
		super();
		this.maker = aMaker;
	}

	/**
	 * invoked when the window is closing; does nothing
	 * @param e 	the window event
	 */
	public void windowClosing(WindowEvent e)
	{
	}
	/**
	 * invoked when the window is deiconified
	 */
	public void windowDeiconified(WindowEvent e)
	{
	}
	/**
	 * invoked when the window is iconified
	 */
	public void windowIconified(WindowEvent e)
	{
	}
	
}
