/*
 * Opens an about window as soon as it is constructed. The window holds a read-only HTML editor
 * pane with a pale yellow background and side-by-side French and English usage and licensing text.
 * The pane sits in a scroll pane that fills the frame. The frame is sized to 80% of the screen
 * dimensions held in abM.ab.screenSize and centred. The caret is then moved to the start so the
 * text opens scrolled to the top.
 */
import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

//-------------------------------------------------------------------------------------------------
class ABAbout extends JFrame {
//-------------------------------------------------------------------------------------------------

//=================================================================================================
ABAbout(AnaBuilderMain abM) {
//=================================================================================================

  JEditorPane helpEP = new JEditorPane();
  // The content type is set before setText, so the string is rendered as HTML rather than shown as
  // raw markup.
  helpEP.setContentType("text/html");
  // The pane is read-only, so it behaves as a display and not as an editor.
  helpEP.setEditable(false);
  helpEP.setText(
  "<html><body style=\"background-color: rgb(255,255,204); color: rgb(0,0,0);\"><a name=\"_topOfPage\"></a>\n" + 
  "   \n" + 
  "<center><big>Jean Dupont & Paul Martin</big><br>\n" + 
  "  contact@anabuilder.example<br>\n" + 
  "<br>\n" + 
  "</center>\n" + 
  "<table cellpadding=\"2\" cellspacing=\"2\" border=\"0\" width=\"100%\">\n" + 
  "    <tbody>\n" + 
  "      <tr>\n" + 
  "        <td valign=\"top\">       \n" + 
  "      <center>(Merci à tous ceux qui ont aidé)<br><br>Vous pouvez utiliser ce logiciel gratuitement et le distribuer\n" + 
  "librement.<br>\n" + 
  "  <br>\n" + 
  "  Il est destin&eacute; &agrave; une utilisation <u>priv&eacute;e et non\n" + 
  "commerciale</u>.  Pour toute autre utilisation, que ce soit explicitement\n" + 
  "(en le livrant sur  CD par exemple), ou implicitement (en faisant figurer\n" + 
  "son nom sur un document  commercial par exemple), merci de me contacter.<br>\n" + 
  "  <br>\n" + 
  "  Pour mon information personnelle, merci de m'envoyer un petit mail pour \n" + 
  "me dire que vous l'utilisez.<br>\n" + 
  "  <br>\n" + 
  "  Si vous souhaitez &ecirc;tre tenu au courant des mises &agrave; jour, vous\n" + 
  " pouvez vous inscrire &agrave; la liste de diffusion AnaBuilder : vous trouverez\n" + 
  " o&ugrave; mettre votre adresse e-mail sur le site (http://anabuilder.example).<br>\n" + 
  "  <br>\n" + 
  "  Si vous souhaitez recevoir une paire de lunettes Rouge/Cyan (en carton),\n" + 
  " envoyez moi un ch&egrave;que de 4 Euros par paire &agrave; l'adresse ci-dessous.<br>\n" + 
  "  <br>\n" + 
  "  Si vous appr&eacute;ciez ce logiciel, merci de m'envoyer un ch&egrave;que\n" + 
  " d'encouragement de 7 Euros &agrave; l'adresse suivante :<br>\n" + 
  "  </center>\n" + 
  "        </td>\n" + 
  "        <td valign=\"top\">\n" + 
  "      <center>(Many thanks to all that helped)<br><br>You can use this software free and distribute it freely.<br>\n" + 
  " <br>\n" + 
  "It is intended for a <u>private and not-commercial</u> use. For all other\n" + 
  "uses, either explicitely (by deliver it on a CD for example), or implicitely\n" + 
  "(by mention its name on a commercial document for example), thanks to contact\n" + 
  "me.<br>\n" + 
  " <br>\n" + 
  "For my personnal information, thanks to send me a short mail to tell me you\n" + 
  "are using it.<br>\n" + 
  " <br>\n" + 
  "To be inform of new updates, you can register to the AnaBuilder list : you\n" + 
  "will find where to give your e-mail on the web site (http://anabuilder.example).<br><br><br><br><br><br>If you appreciate this software, thanks to send me an encouraging\n" + 
  "cheque of 7 Euros at this address :<br>\n" + 
  " </center>\n" + 
  "        </td>\n" + 
  "      </tr>\n" + 
  "       \n" + 
  "  </tbody>  \n" + 
  "</table>\n" + 
  "  <br>\n" + 
  "   \n" + 
  "<center> Jean Dupont<br>\n" + 
  " 1, rue de l'Exemple<br>\n" + 
  " 00000 Villexemple<br>\n" + 
  " (France)<br>\n" + 
  "</center></body></html>");
  
  // The editor pane is wrapped in a scroll pane because the text can be taller than the window.
  JScrollPane helpSP = new JScrollPane(helpEP);
	// This resets the scroll bar before the window has been laid out. The caret move at the end is
	// what keeps the view at the top once the pane is shown.
	helpSP.getVerticalScrollBar().setValue(0);
  
	// BorderLayout.CENTER lets the scroll pane take all the space in the frame.
	getContentPane().add(helpSP, BorderLayout.CENTER);
	
	pack();
	// The size is 80% of each screen dimension, truncated by the int cast. For example, a
	// 1920x1080 screen gives 1536x864.
	setSize((int)(abM.ab.screenSize.getWidth()*0.80), (int)(abM.ab.screenSize.getHeight()*0.80));
	// Passing null centres the frame on the screen.
	setLocationRelativeTo(null);
	// The window shows itself during construction, so callers only need to create it.
	setVisible(true);
	
	// Putting the caret at offset 0 after the frame is shown scrolls the pane to the first line of
	// the text.
	helpEP.setCaretPosition(0);

}

}
