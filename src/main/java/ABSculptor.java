import javax.swing.JFrame;

/**
 * The sculptor's window; it only registers its window listener.
 */
class ABSculptor extends JFrame
{
    ABSculptor()
    {
        addWindowListener(new ABSculptor$1(this));
    }
}
