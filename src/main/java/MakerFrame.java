/*
 * Frame that shows the fitting renderer; it stores the maker that created it.
 */
import java.awt.Graphics;

import javax.swing.JFrame;

class MakerFrame extends JFrame
{
        private final ABPhantoMaker maker;

	MakerFrame(ABPhantoMaker maker)
	{
		this.maker = maker;
	}

	public void paintComponents(Graphics g)
	{
		super.paintComponents(g);
	}
}
