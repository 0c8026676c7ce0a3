/*
 * Shows a stereo picture whose file holds two views side by side, as a red and green-blue anaglyph
 * or as two views next to each other in crossed or parallel order. load splits the requested path
 * and starts run on a new thread. run takes the picture from an in-memory cache or reads it from
 * disk or from the applet's site, along with its ".sbl" links and ".txt" comments, then
 * createAllImages derives the three views. load and run both take loadLock. paint fits a crop
 * rectangle and scale into the image panel, and the mouse and key handlers move that rectangle or
 * follow links to other pictures.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

// La fenetre de visualisation
  class StereoBeePanel extends Frame implements ActionListener , ItemListener , MouseListener, MouseMotionListener, KeyListener, Runnable {
  /**
   * Null when run as a standalone application; each loader tests it to choose between reading
   * files and opening URLs relative to the applet's page.
   */
  Applet applet;
  Panel imgPanel;
  /**
   * Text drawn at the top left of the view; null means no message, and createAllImages sets it to
   * null once the views are built.
   */
  String msg="Loading...";
  /**
   * imageBase is the directory part of the current request, with a trailing separator, or empty.
   * imageName is the rest. indexImage is the first name ever passed to load, reloaded by the Index
   * button.
   */
  String imageBase, imageName, indexImage;
  /**
   * Parallel cache vectors: one index holds a picture's full path, its side-by-side image and its
   * links vector.
   */
  Vector loadedNames, loadedImages, loadedLinks;
  final Object loadLock=new Object(); // held by load and by run, so one picture loads at a time
  /**
   * crossedI is the source picture holding both views; anaglyphI, leftI and rightI are each half
   * its width and are rebuilt from it.
   */
  Image anaglyphI, leftI, rightI, crossedI;
  /**
   * Set by paint: 0 for anaglyph, 1 for crossed, 2 for parallel, -1 when no view is ready.
   * mouseMoved and keyPressed read the value left by the last paint.
   */
  int currentKindView;
  Button indexB, browseB;
  Choice kindViewC;
  TextField zoomTF;
  /**
   * Count from the first line of the ".sbl" file, or the size of the cached links vector.
   */
  int nbLinks;
  Vector links ;
  /**
   * selectedLink is an index into links, or -1 for none. paintX and paintY are the offsets of the
   * drawn crop inside one view's area of the panel.
   */
  int selectedLink, paintX, paintY, paintW;
  /**
   * Panel pixels per picture pixel, as applied by the last paint.
   */
  double paintFact;
  /**
   * Off-screen buffer the size of the image panel; paint draws into it and then copies it out in
   * one step.
   */
  Image bi;
  /**
   * Visible rectangle in the coordinates of one view (half the source width). paint clamps it, and
   * it may be negative when the picture is smaller than the view.
   */
  int cropX, cropY, cropW, cropH;
  /**
   * Pointer position from the last press or drag, used to turn each drag into a delta.
   */
  int mouseX, mouseY;
  /**
   * flagZoomed false makes the next paint fit the whole picture and ignore the zoom field.
   * flagDesat is set only by a fully parsed setDesat.
   */
  boolean flagZoomed, flagDesat;
  /**
   * Desaturation terms for strongly red pixels: the red weight, the upper threshold, and how much
   * of the excess leaves red and enters green and blue.
   */
  double wR, tRH, rToGB, gFromR, bFromR;
  /**
   * Matching terms for weakly red pixels: the lower threshold, the gain into red and the amounts
   * taken from green and blue.
   */
  double tRL, rFromGB, gToR, bToR;
  /**
   * US locale with exactly three decimals, so the zoom field always uses '.' and parses back after
   * any ',' is replaced.
   */
  NumberFormat nf;
  /**
   * Packed ARGB background used to clear the panel and the buffer.
   */
  int bgColor;
       /**
        * Window showing the current picture's comments; hidden by clean and at the start of each
        * run.
        */
       Frame  commentFrame;

 /**
  * isApplication chooses the window-closing listener; applet may be null, and then browsing and
  * status messages are off.
  */
 public StereoBeePanel(boolean isApplication,Applet applet){
   super();
    this.applet=applet;

    /* initialisation du Frame (titre de la fenetre) */
    setTitle("StereoBee V1.20 - http://www.stereoviewer.example");

    /* Fermer la fenetre a la fermeture du Frame */
    if(isApplication)
      addWindowListener(new StereoBeeCloser());
    else addWindowListener(new StereoBeeAdapter(this));

    /* border layout */
    removeAll();
    setLayout(new BorderLayout());

    Container cont, cont2;
    /* panneau "North" pour l'accès - Index - et mode de visualisation */
    add(cont=new Panel(),BorderLayout.NORTH);
    cont.setLayout(new BorderLayout());
    cont.add(indexB=new Button("Index"),BorderLayout.WEST);
    indexB.addActionListener(this);
    // Stays hidden until some ".sbl" file declares at least one link (see loadLinks).
    indexB.setVisible(false);

    cont.add(cont2=new Panel(),BorderLayout.CENTER);
    cont2.setLayout(new GridLayout(1,0));
    /* choix du mode de visualisation */
    cont2.add(kindViewC = new Choice());
    kindViewC.add("Anaglyph");
    kindViewC.add("Crossed");
    kindViewC.add("Parallel");
    kindViewC.addItemListener(this);

    Label l;
    cont2.add(l=new Label("zoom + - large * /"));
    l.setBackground(Color.lightGray);
    l.setAlignment(Label.CENTER);
    // Fixed to US so the decimal separator matches the replace(',','.') done before each parse.
    nf=NumberFormat.getInstance(Locale.US);
    nf.setMaximumFractionDigits(3);
    nf.setMinimumFractionDigits(3);
    // The field starts at "1.000". paint overwrites it with the real scale and keyPressed reads it
    // back, so it holds the zoom state.
    cont2.add(zoomTF=new TextField(nf.format(1.)),BorderLayout.EAST);

    /* bouton pour l'acces Navigateur */
     if(this.applet!=null)
    {  cont.add(browseB=new Button("Browser view"),BorderLayout.EAST);
       // Present only with an applet, since actionPerformed opens the page through the applet
       // context.
       browseB.addActionListener(this);
    }
    /* panneau image */
    add(imgPanel=new Panel(),BorderLayout.CENTER);
    // Listeners sit on the image panel, so event coordinates are panel-relative, the same frame of
    // reference as paintX and paintY.
    imgPanel.addMouseListener(this);
    imgPanel.addMouseMotionListener(this);
    imgPanel.addKeyListener(this);      

    /* initialisation de la fenetre */
    pack();
    // Overrides the packed size with a fixed starting size.
    setSize(640,480);
    // centrer la fenetre ds le Toolkit
   try{ setLocationRelativeTo(null);}catch(Throwable e) {setLocation(150,150);}
    // No comment window exists yet, so clean below has nothing to hide.
    commentFrame=null;

    /* Tableaux de données */
    links=new Vector();
    loadedImages=new Vector();
    loadedNames=new Vector();
    loadedLinks=new Vector();


    // Resets all picture state and empties the cache; clean also disposes the frame's native
    // resources, which AWT recreates when the frame is shown again.
    clean();
  }

  // Vider le formulaire pour tout recharger
  void clean(){
    // Fermer le commentaire
    if(commentFrame!=null)  
     commentFrame.hide();
    // Dropping the image references and emptying the cache vectors, then the gc call, lets the
    // memory held by decoded pictures be reclaimed.
    selectedLink=-1;
    cropH=cropW=cropY=cropX=0;
    crossedI=rightI=leftI=anaglyphI=null;
    bi=null;
    flagZoomed=false;
    flagDesat=false;

    // Black is restored on every clean.
    bgColor=Color.black.getRGB();
    
    // Empties the current vector; the cached vectors are also dropped with loadedLinks just below.
    links.removeAllElements();

    loadedImages.removeAllElements();
    loadedNames.removeAllElements();
    loadedLinks.removeAllElements();

    // Liberer les ressources de la fenetre
    dispose();

    // recuperer la memoire libre
    System.gc();
    }

  // Traitement si ma ligne desat= a été trouvée
  // La ligne est formattée ainsi : "WR <valeur> ThRH <valeur> RtoGB <valeur> ..."
   public void setDesat(String desat){
     // Expects nine name/value pairs in a fixed order. Spaces, '=' and newlines all separate
     // tokens, so "WR=1,2" and "WR 1.2" both give "WR" then 1.2 once commas become points.
     System.err.println("Desat param ="+desat);
    StringTokenizer st=new StringTokenizer(desat.replace(',','.')," =\n");
    try{
    // Eighteen tokens are nine pairs; checking the count first means none of the nextToken calls
    // below can run out. Values are stored one by one, so a bad name part way through leaves the
    // earlier fields changed while flagDesat stays as it was.
    if(st.countTokens()!=18){
      System.err.println("Error : not the good number of values in '"+desat);
      return;
    }
    if(!"WR".equals(st.nextToken())){
        System.err.println("Error : bad WR in '"+desat);
        return;
    }
    // nf.parse reads a number from the start of the token, so "1.2x" gives 1.2; a token with no
    // leading number throws and lands in the catch.
    wR=nf.parse(st.nextToken()).doubleValue();
    if(!"ThRH".equals(st.nextToken())){
        System.err.println("Error : bad ThRH in '"+desat);
        return;
    }
    tRH=nf.parse(st.nextToken()).doubleValue();
    if(!"RtoGB".equals(st.nextToken())){
        System.err.println("Error : bad RtoGB in '"+desat);
        return;
    }
    rToGB=nf.parse(st.nextToken()).doubleValue();
    if(!"GfromR".equals(st.nextToken())){
        System.err.println("Error : bad GfromR in '"+desat);
        return;
    }
    gFromR=nf.parse(st.nextToken()).doubleValue();
    if(!"BfromR".equals(st.nextToken())){
        System.err.println("Error : bad BfromR in '"+desat);
        return;
    }
    bFromR=nf.parse(st.nextToken()).doubleValue();
    
    if(!"ThRL".equals(st.nextToken())){
        System.err.println("Error : bad ThRL in '"+desat);
        return;
    }
    tRL=nf.parse(st.nextToken()).doubleValue();
    if(!"RfromGB".equals(st.nextToken())){
        System.err.println("Error : bad RfromGB in '"+desat);
        return;
    }
    rFromGB=nf.parse(st.nextToken()).doubleValue();
    if(!"GtoR".equals(st.nextToken())){
        System.err.println("Error : bad GtoR in '"+desat);
        return;
    }
    gToR=nf.parse(st.nextToken()).doubleValue();
    if(!"BtoR".equals(st.nextToken())){
        System.err.println("Error : bad BtoR in '"+desat);
        return;
    }
    bToR=nf.parse(st.nextToken()).doubleValue();
    }catch(Throwable e){
      System.err.println("Error : bad values in '"+desat);
      return;
    }
    
    // Ok decode
    flagDesat=true;
    // From here on, every build in createAllImages applies the desaturation, including rebuilds of
    // cached pictures.
    System.err.println("Desat decode : "+" WR="+wR+" ThRH="+tRH+" RtoGB="+rToGB+" GfromR="+gFromR+" BfromR="+bFromR
            +" ThRL="+tRL+" RfromGB="+rFromGB+" GtoR="+gToR+" BtoR="+bToR);
   }

   // traitement des actions des boutons Index et Browse
  public void actionPerformed(ActionEvent evt) {
    // Index reloads the first picture ever requested.
    if(evt.getSource().equals(indexB))
    {  load(indexImage);
       imgPanel.requestFocus();
    }
    else if (evt.getSource().equals(browseB))
    {
    try{
    // Keeps the page URL up to its last '/', then adds imageBase. load has turned imageBase's '/'
    // into the platform separator, so the replace below turns it back before imageName is
    // appended.
    String url = applet.getDocumentBase().toString().replace('\\','/');
    url=url.substring(0,url.lastIndexOf('/')+1)+imageBase;

     url=url.replace('\\','/')+imageName;
     System.err.println("Browse : "+url);

           // Opens the picture itself in a new browser window; any failure is only logged.
           applet.getAppletContext().showDocument(new URL(url),"_blank");
    }catch (Throwable e){System.err.println("Error : "+e);}
    }
  }

  // evenement clic de la souris : ne rien faire
  public void mouseClicked(MouseEvent evt) {
}

  // evenement souris entre : tout repeindre
  public void mouseEntered(MouseEvent evt) {
  // Repaints so the cursor and link highlight are refreshed as the pointer crosses the panel.
  repaint(50);}

  // evenement souris sort : tout repeindre
  public void mouseExited(MouseEvent evt) {  repaint(50);}

  // evenement bouton appuye : charger le lien (image) sur lequel on a pointé
  public void mousePressed(MouseEvent evt) {mouseX=evt.getX();mouseY=evt.getY();
  // selectedLink comes from the last mouseMoved. A link is a path relative to the current
  // picture's directory, so it is joined to imageBase and loaded in place of the current picture.
  if(selectedLink>=0){
    StereoBeeLink lk=(StereoBeeLink)links.elementAt(selectedLink);
    load(imageBase+lk.link);
  }
}

  // evenement bouton relache : ne rien faire
  public void mouseReleased(MouseEvent evt) {}

  // evenement bouge en tirant : rafraichir les parametres et tout repeindre
        public void mouseDragged(MouseEvent evt) {
    // Dragging right lowers cropX, so the picture follows the pointer; paint then clamps the
    // rectangle back inside the picture.
    cropX+=mouseX-evt.getX();
    cropY+=mouseY-evt.getY();
    mouseX=evt.getX();
    mouseY=evt.getY();
    repaint(50);
  }

  // evenement bouge : chercher un lien dessous et le dessiner si trouvé
        public void mouseMoved(MouseEvent evt) {
    // Only moves over the image panel are hit-tested.
    if(evt.getComponent()==imgPanel){
    int x,y,i;
    x=evt.getX();
    y=evt.getY();
    // vue anaglyphe = 0 ; sinon deux vues cote a cote
    if(currentKindView!=0 && x>imgPanel.getSize().width/2)
      x-=imgPanel.getSize().width/2;
    // Turns panel coordinates into coordinates relative to the drawn crop, the inverse of paint's
    // paintX + (X - cropX) * paintFact.
    x-=paintX;
    y-=paintY;
    // Cleared before the scan, so moving off every link removes the highlight.
    selectedLink=-1;
    StereoBeeLink lk;
    // Each link is tested, and the last match wins, so overlapping links resolve to the one with
    // the higher index.
    for(i=0;i<links.size();i++){
      lk=(StereoBeeLink)links.elementAt(i);
      // Example: with paintFact 0.5, cropX 100, X 300 and W 40, the box spans (-100+280)*0.5=90 to
      // (-100+320)*0.5=110 past paintX.
      if(x>( (-cropX) + lk.X -lk.W/2)*paintFact && y>( (-cropY) + lk.Y -lk.H/2)*paintFact
      &&  x<( (-cropX) + lk.X +lk.W/2)*paintFact && y<( (-cropY) + lk.Y +lk.H/2)*paintFact)
      selectedLink=i;
    }
    repaint(50);
    // Gives the panel keyboard focus, since keyPressed is registered only on imgPanel.
    imgPanel.requestFocus();
    }
  }

  // Actions clavier : zoom : touche + -, zoom+ : touche *, zoom- : touche /, deplacement : fleches de direction
        public void keyPressed(KeyEvent evt) {
  // The zoom is read back from the field; text that does not parse, or a value at or below zero,
  // is treated as 1.
  double zoom;
  try{
    zoom=nf.parse(zoomTF.getText().replace(',','.')).doubleValue();
   }catch(Throwable e){zoom=1.;}
   if(zoom<=0)zoom=1.;
   // '+' multiplies the zoom by 1.2 and '-' divides by it. Each also moves the crop by 5% of its
   // width (10% in anaglyph mode) and 10% of its height, but only on an axis where paintX or
   // paintY shows the picture already fills the view.
   if(evt.getKeyChar()=='+')
     {zoom*=1.2;
       if(paintX<=0) cropX+=cropW*0.05*(currentKindView==0?2.:1.);
       if(paintY<=0)  cropY+=cropH*0.1;
      }
   else if(evt.getKeyChar()=='-')
     {zoom/=1.2;
       if(paintX<=0) cropX-=cropW*0.05*(currentKindView==0?2.:1.);
       if(paintY<=0)  cropY-=cropH*0.1;
      }
   else if(evt.getKeyChar()=='*')
     {
       Dimension d=getSize();
       // '*' enlarges the window by 20% and '/' shrinks it by 20%. If centring fails, the window
       // is moved back or forward by 10% of the old size, so its centre stays in place.
       setSize((int)(d.width*1.2),(int)(d.height*1.2));
       try{ setLocationRelativeTo(null);}catch(Throwable e) {Point p=getLocation(); setLocation((int)(p.x-d.width*0.1) , (int)(p.y-d.height*0.1) ) ;}// centrer la fenetre ds le Toolkit
       // Makes the next paint fit the picture to the new window size, ignoring the zoom field.
       flagZoomed=false;
       validate();
      }
   else if(evt.getKeyChar()=='/')
     {
       Dimension d=getSize();
       setSize((int)(d.width*0.8),(int)(d.height*0.8));
       try{ setLocationRelativeTo(null);}catch(Throwable e) {Point p=getLocation(); setLocation((int)(p.x+d.width*0.1) , (int)(p.y+d.height*0.1) ) ;}// centrer la fenetre ds le Toolkit
       flagZoomed=false;
       validate();
    }
   else
   {
   // Arrow keys pan by 50 picture pixels; paint clamps the result.
   if((evt.getKeyCode()==KeyEvent.VK_LEFT))  cropX-=50;
   else if((evt.getKeyCode()==KeyEvent.VK_RIGHT))  cropX+=50;
   else if((evt.getKeyCode()==KeyEvent.VK_UP))  cropY-=50;
   else if((evt.getKeyCode()==KeyEvent.VK_DOWN))  cropY+=50;
   }
   // The new zoom goes back into the field, where the next paint reads it as long as flagZoomed is
   // still true.
   zoomTF.setText(nf.format(zoom));
   repaint(50);
   }

   // evenement non geree, mais cest quand meme bien d'en parler
  public void keyReleased(KeyEvent evt) {}
  public void keyTyped(KeyEvent evt) {}

   // Message dans la barre d'etat du navigateur
   void showStatus(String mm){
  // Without an applet there is no status bar, so the message is dropped.
  if(applet==null)return;
  applet.showStatus(mm);}

   // evenement sur les controles
  public void itemStateChanged(ItemEvent evt) {
  // paint reads the selected view kind directly from the choice, so a repaint is all that is
  // needed.
  imgPanel.requestFocus();
  repaint(50);}

// Charger les liens associes a limage
  void loadLinks(String linkName){
    // Reads imageName plus ".sbl" beside the picture. The first line is the link count, and each
    // later line is handed to a StereoBeeLink.
    String line;
    linkName+=".sbl";
        System.err.println("Requested : "+linkName);

    // A new vector rather than a cleared one, because run stores the old vector in loadedLinks and
    // a cached picture must keep its links.
    links=new Vector();
    try{
     BufferedReader brin;

      // Without an applet the path is a local file, with separators turned back to '/'.
      if(applet==null)
      {System.err.println("Loading : "+(imageBase+linkName).replace('\\', '/'));
       brin=new BufferedReader(new FileReader((imageBase+linkName).replace('\\', '/')));
      }
      else{
          String url = applet.getDocumentBase().toString().replace('\\','/');
          url=url.substring(0,url.lastIndexOf('/')+1)+imageBase;
          url=url.replace('\\','/');
          System.err.println("Loading : "+url+linkName);          
          brin=new BufferedReader(new InputStreamReader(new URL(url+linkName).openStream()));
    }
    //       ----- lecture des liens
       if((line=brin.readLine())==null)
       {System.err.println("Error : can't find the number of links");
       brin.close();
       return;
       }
        // A non-numeric first line throws here, the catch logs it, and the picture is left with no
        // links.
        nbLinks=Integer.parseInt(line);
        for(int i=0;i<nbLinks;i++)
        {
            // A missing line is logged and skipped, so links.size() can end up smaller than
            // nbLinks.
            if((line=brin.readLine())==null)
                System.err.println("Error : not the good number of links");
             else
                 links.addElement(new StereoBeeLink(line));
        }
        brin.close();

        // The Index button is only ever shown here, never hidden, so it stays once any picture has
        // had links.
        if(nbLinks>0)
          {
          indexB.setVisible(true);
          invalidate();
          validate();
          }
    }catch (Throwable e){System.err.println("Error : "+e);}
    // Indexes into the previous vector no longer apply.
    selectedLink=-1;
  }

// Charger les commentaires associes a l'image
  void loadComments(String commentName)
  { StringBuffer comment=new StringBuffer();
    String url;
    String line;
    // Reads imageName plus ".txt" from the same place as the links. A missing file ends in the
    // catch, and no comment window is shown.
    commentName+=".txt";
    System.err.println("Requested : "+commentName);
    try{
     BufferedReader brin;

      if(applet==null)
      {System.err.println("Loading : "+(imageBase+commentName).replace('\\', '/'));
       brin=new BufferedReader(new FileReader((imageBase+commentName).replace('\\', '/')));
      }
      else{
           url = applet.getDocumentBase().toString().replace('\\','/');
          url=url.substring(0,url.lastIndexOf('/')+1)+imageBase;
          url=url.replace('\\','/');
          System.err.println("Loading : "+url+commentName);
          brin=new BufferedReader(new InputStreamReader(new URL(url+commentName).openStream()));
    }
    //       ----- lecture du commentaire
       while((line=brin.readLine())!=null)
            comment.append(line+"\n");
       brin.close();
      // url is reused to hold the full comment text.
      url=comment.toString();
      if(url!=null && url.length()>0)
      {TextArea comments=new TextArea();
       // A new window is opened for each picture that has comments; the previous one was hidden at
       // the start of run.
       commentFrame=new Frame();      
       commentFrame.add(comments);
       commentFrame.pack();
       commentFrame.setSize(640,320);
       commentFrame.show();
      // Reformater le texte. Commencer par permuter les \n par des espaces
      StringTokenizer t=new StringTokenizer(url," \n\r",true);
      // i counts the characters on the current output line and cr counts consecutive newlines.
      // Spaces and '\r' are dropped as separators.
      int i=0;
      int cr=0;
      while(t.hasMoreTokens()){
        url=t.nextToken();
          if(url.equals("\r") || url.equals(" ")){}
          else if(url.equals("\n")){
            comments.append(" ");cr++;i++;
            // A single newline becomes a space. The second and each further newline in a row add a
            // paragraph break, so three newlines give two breaks.
            if(cr==2)
              {comments.append("\n\n");i=0;}
            else if(cr>2)
              {comments.append("\n\n");i=0;}
        }
          else
          {  cr=0;
             // A word is followed by a newline once the line passes 80 characters. Example: with i
             // at 78, the word "stereo" brings i to 85, so the next word ends the line.
             if(i>80){comments.append(url+"\n");i=0;}
             else {
              comments.append(url+" ");
              i+=url.length()+1;
            }
          }
      }

      }
    }catch (Throwable e){System.err.println("Error : "+e);}
    selectedLink=-1;
  }

// Loader un fichier image
  byte[] loadImageFile(java.lang.String name){
        // Reads a whole local file into memory for Toolkit.createImage; on any error, or on a zero
        // length (which File.length also gives for a missing file), it returns null.
        java.io.File f=null;
        long taille;
  try{
            f=new File(name);

             if((taille=f.length())<=0)
              {System.out.println("Null file size...");
                return null;
              }
           java.io.FileInputStream rf=new FileInputStream(f);
            // The buffer size comes from the length cast to int.
            byte [] tampon=new byte[(int)taille];
            rf.read(tampon);
            rf.close();

            return tampon;
           }
            catch(Throwable e)
            {
            return null;}
    }

  // Chargement de l'image : lire l'image et les liens
   public void run(){ synchronized(loadLock){
    // Loader body, run on the thread started by load while it holds loadLock. It also hides the
    // previous picture's comments.
    if(commentFrame!=null)    
     commentFrame.hide();
     int i,attempts;
     // Charger l'image a partir de la memoire
      for(i=0;i<loadedNames.size();i++)
       if((imageBase+imageName).equals(loadedNames.elementAt(i))){
       // A cache hit reuses the decoded picture and its links vector, then rebuilds the three
       // views so the current desaturation settings apply. If that rebuild fails, the picture is
       // loaded again below.
       crossedI=(Image)loadedImages.elementAt(i);
       links=(Vector)loadedLinks.elementAt(i);
       nbLinks=links.size();
       if(createAllImages())  // creer limage depuis la memoire
        return;
     }
    // attempts runs from 0 to 3, so a picture gets one try plus up to three retries, each after a
    // 2-second pause.
    attempts=0;

    for(;;){
    try
    { 
    // The tracker blocks this thread until the image is fully decoded, which createAllImages
    // needs, since it reads the width and height.
    MediaTracker tracker=new MediaTracker(this);
    Image im;
    if(applet!=null){
    String url = applet.getDocumentBase().toString().replace('\\','/');
    url=url.substring(0,url.lastIndexOf('/')+1)+imageBase;

     url=url.replace('\\','/');
     System.err.println("Loading : "+url+imageName);
     // dessiner le message de chargement
     paint(getGraphics()); 
     // Charger limage
     im=applet.getImage(new URL(url+imageName));}
    else{System.err.println("Loading : "+imageBase+imageName);
         // Charger limage
         long taille=new File(imageBase+imageName).length();
          // Shows the file size in thousands of bytes while a local file loads; paint is called
          // directly, as this thread is not the one that handles events.
          msg="Loading..."+(taille/1000)+"K";
          paint(getGraphics());
          im=Toolkit.getDefaultToolkit().createImage(loadImageFile(imageBase+imageName));
      }
    // waitForID blocks until the image has finished loading or has failed; isErrorID below tells
    // which.
    tracker.addImage(im,0);
    tracker.waitForID(0);
    
     // Charger les liens

    loadLinks(imageName);

     // Load comments
     loadComments(imageName);
     
    // Creer les images
    crossedI=tracker.isErrorID(0)?null:im;

    // Links and comments have already been read at this point, even for a picture that failed to
    // load.
    if(crossedI==null)
    {if(attempts<3)
          {
           attempts++;
           msg = ("Trouble when loading, trying again...")+attempts;
           System.err.println(msg);
           showStatus(msg);
             repaint();
             try{Thread.sleep(2000);}catch(Throwable e2){}
           continue;
          }
          msg="Error : can't load image";
          System.err.println(msg);
          repaint(50);
          break;}

    // Ajouter l'image en memoire
    loadedNames.addElement(imageBase+imageName);
    // The cache entry is added once the image has loaded, before its views are built.
    loadedImages.addElement(crossedI);
    loadedLinks.addElement(links);

    // Three failure paths retry alike: a load error, a failed view build and any exception thrown
    // in the loop.
    if(!createAllImages()){
     if(attempts<3)
          { attempts++;
           msg=("Trouble when loading, trying again...")+attempts;
           System.err.println(msg);
           showStatus(msg);
           repaint();
           try{Thread.sleep(2000);}catch(Throwable e2){}
           continue;
          }
       break;
    }
    break;
  }catch(Throwable e){
   if(attempts<3)
    {
     attempts++;
     msg=("Trouble when loading, trying again : ")+(e);
     System.err.println(msg);
     showStatus(msg);
       repaint();
      try{Thread.sleep(2000);}catch(Throwable e2){}
     continue;
    }  
     msg=("Error : ")+(e);
     System.err.println(msg);
     repaint(50);
        break;}
     }
    }}

// Chargement gere par l'index
  void load(String name){ synchronized(loadLock){
    // The first call records the index picture and, with an applet whose fullScreen field is "on",
    // maximises the window. A wrong applet type is caught and ignored.
    if(indexImage==null)   // index image
    { indexImage=name;
      // Si flag fullscreen
      if(applet!=null){
      try{
      if("on".equalsIgnoreCase( ((StereoBee)applet).fullScreen)){
          // expand to full screen mode
       setExtendedState(MAXIMIZED_BOTH);
      }     
}catch(Throwable e) {}
    }
    }
    // An empty name does nothing, though the first such call still becomes indexImage.
    if(name==null || name.length()==0) return;
    try{
      System.err.println("Requested : "+name);     
     msg="Loading...";
     selectedLink=-1;
     // Draws the loading message at once, before the thread starts.
     paint(getGraphics());  // message

        // Example: "pics/a/b.jpg" gives imageBase "pics/a/" and imageName "b.jpg". "/x.jpg" has
        // its only '/' at index 0, so imageBase is "" and imageName stays "/x.jpg".
        imageBase=name.replace('\\', '/');
                            if(imageBase.lastIndexOf('/')>0)
                              {  imageBase=imageBase.substring(0,imageBase.lastIndexOf('/')+1);
                                 imageBase=imageBase.replace ('/',File.separator.charAt(0));
                              }
                              else
                                  imageBase="";
     // Turning the separators keeps the length the same, so cutting by imageBase's length still
     // gives the file name.
     imageName=name.substring(imageBase.length());

       // Loading runs on its own thread through run, so the window keeps handling events in the
       // meantime; a load asked for then waits for it, as load and run take turns.
       new Thread(this).start();
    }catch (Exception e){msg="Error : "+e;System.err.println(msg);showStatus(msg);repaint(50);}

   }}

//  recuperer limage croppee
  Image getCropped(Image lImage, int x, int y, int cropW, int cropH){

    // Copies a cropW by cropH rectangle into a new image. Points outside the source are not
    // delivered by PixelGrabber and keep the array's zero, so they are fully transparent and show
    // the background.
    int pixels[] = new int[cropW*cropH];
    PixelGrabber pg = new PixelGrabber(lImage, x, y, cropW, cropH, pixels, 0, cropW);
    try {
    pg.grabPixels();
    } catch (InterruptedException e) {
       msg="Error : "+e;
       System.err.println(msg);
       showStatus(msg);
       repaint(50);
       return null;
    }
    // An aborted grab returns null; drawImage then draws nothing for that view.
    if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
       msg="Error : can't analyse image";
       System.err.println(msg);
       repaint(50);
       return null;
    }
   Image cropped=null;
   MediaTracker tracker=new MediaTracker(this);
   try{
      MemoryImageSource mis = new MemoryImageSource(cropW, cropH, pixels,0,cropW);
      cropped=Toolkit.getDefaultToolkit().createImage(mis);
    tracker.addImage(cropped,0);
    tracker.waitForID(0);
    tracker.removeImage(anaglyphI);
   }catch(Throwable e){msg="Error : "+e; System.err.println(msg);showStatus(msg);repaint(50);}
return cropped;
  }


// Traitement de lanaglyphe pour creer les vues en parallele, croisee, anaglyphe
  boolean createAllImages(){
   // Each view is half the source width; with an odd width, the last column is dropped. The source
   // must be fully loaded, which run's tracker wait ensures.
   int width=crossedI.getWidth(null)/2;
   int height=crossedI.getHeight(null);
   int pixels[] = new int[width*height];
   int pixelsLeft[] = new int[width*height];
   int pixelsRight[] = new int[width*height];
   int pixelsCross[] = new int[2*width*height];
   // The whole source is grabbed into one row-major array of 2*width per row. Example: for a
   // 1200x400 source, pixel (x, y) of the first half is at x+1200*y and its partner in the second
   // half is at x+600+1200*y.
   PixelGrabber pg = new PixelGrabber(crossedI, 0, 0, 2*width, height, pixelsCross, 0, 2*width);
   try {   
    pg.grabPixels();
   } catch (InterruptedException e) {
       msg="Error : "+e;
       System.err.println(msg);
       showStatus(msg);
       repaint(50);
       return false;
   }
   // On an abort, no view is changed and false is returned, so run retries.
   if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
       msg="Error : can't analyse the crossed view";
       System.err.println(msg);
       repaint(50);
       return false;
   }
   int x,y,r,g,b;
   double lum;
   double dr, dg, db, delta;

   for( y=0;y<height;y++)
    for(x=0;x<width;x++){
     // recuperer les pixels gauches et droite dont on separe les composantes rvb
     dr=r=(pixelsCross[x+2*width*y]>>16)&255;
     // The first half of the source feeds the right-eye view and the green and blue of the
     // anaglyph.
     dg=g=(pixelsCross[x+2*width*y]>>8)&255;
     db=b=pixelsCross[x+2*width*y]&255;
     // r, g and b keep the colours from before desaturation, which works on dr, dg and db, so
     // the separate left and right views always show the original colours. Only the anaglyph is
     // desaturated.
     // macula desaturation
     if(flagDesat){
       // lum is the total brightness with red weighted by wR. Example: wR 1, r 200, g 20, b 20
       // gives lum 240; with tRH 0.7 the limit is 168, so delta is 32. Then rToGB 0.5 gives dr 184
       // and gFromR 0.25 gives dg 28.
       lum=(wR*r+g+b);
       if(wR*r>tRH*lum){ delta=wR*r-tRH*lum; dr=r-rToGB*delta;dg=g+gFromR*delta;db=b+bFromR*delta;
                                       if(dr<0)dr=0; else if(dr>255)dr=255;
                    if(dg<0)dg=0; else if(dg>255)dg=255;
                    if(db<0)db=0; else if(db>255)db=255;
                   }
       else  if(wR*r<tRL*lum){ delta=tRL*lum-wR*r;dr=r+rFromGB*delta;dg=g-gToR*delta;db=b-bToR*delta;
                                       // Each changed component is clamped to 0..255 before it is
                                       // packed into 8 bits.
                                       if(dr<0)dr=0; else if(dr>255)dr=255;
                    if(dg<0)dg=0; else if(dg>255)dg=255;
                    if(db<0)db=0; else if(db>255)db=255;
                   }
     }
//      * recombiner gauche avec droite
      // Red is left empty here and filled from the other half of the picture below.
      pixels[x+width*y] = 0xff000000 | ((int) dg)<<8 | (int) db;
    
    // Alpha is forced to opaque in all three views.
    pixelsRight[x+width*y]=0xff000000 | (r<<16) | (g<<8) | b; // vue droite

     // The second half of the source feeds the left-eye view and the anaglyph's red channel.
     dr=r=(pixelsCross[x+2*width*y+width]>>16)&255;
     dg=g=(pixelsCross[x+2*width*y+width]>>8)&255;
     db=b=pixelsCross[x+2*width*y+width]&255;
     // macula desaturation
     if(flagDesat){
       lum=(wR*r+g+b);
       if(wR*r>tRH*lum){ delta=wR*r-tRH*lum; dr=r-rToGB*delta;dg=g+gFromR*delta;db=b+bFromR*delta;
                                       if(dr<0)dr=0;
                    if(dg>255)dg=255;
                    if(db>255)db=255;
                   }
       else  if(wR*r<tRL*lum){ delta=tRL*lum-wR*r;dr=r+rFromGB*delta;dg=g-gToR*delta;db=b-bToR*delta;
                                       if(dr>255)dr=255;
                    if(dg<0)dg=0;
                    if(db<0)db=0;
                   }
     }
//      * recombiner gauche avec droite
      pixels[x+width*y] |= ((int) dr)<<16;
     // The left view keeps the undesaturated components, like the right view above.
     pixelsLeft[x+width*y]=0xff000000 | (r<<16) | (g<<8) | b; // vue gauche
    }
// recombiner gauche avec droite
    MediaTracker tracker=new MediaTracker(this);
    try{
   // Each view is built from its pixel array and waited for through a tracker before the next one
   // starts.
   MemoryImageSource mis = new MemoryImageSource(width, height, pixels, 0, width);
   anaglyphI=Toolkit.getDefaultToolkit().createImage(mis);
    tracker.addImage(anaglyphI,0);
    tracker.waitForID(0);
    tracker.removeImage(anaglyphI);
    mis = new MemoryImageSource(width, height, pixelsLeft, 0, width);
    leftI=createImage(mis);
    tracker.addImage(leftI,2);
    tracker.waitForID(2);
    tracker.removeImage(leftI);
    mis = new MemoryImageSource(width, height, pixelsRight, 0, width);
        rightI=createImage(mis);
    tracker.addImage(rightI,2);
    tracker.waitForID(2);
    tracker.removeImage(rightI);
   
   }catch(Throwable e){msg="Error : "+e; System.err.println(msg);showStatus(msg);repaint(50);}
   // Clears the loading message. An error while building the images is reported above, but this
   // still returns true, and this line clears that message too.
   msg=null;
   repaint(50);
   return true;
}

// Gestion du redessin du panneau ou apparait limage

  // Gestion du redessin --> appel a paint
  public void paintComponents(Graphics g){
    // Child panels are painted first; paint then draws the picture over the image panel.
    super.paintComponents(g);paint(g);}
  // panel et vues
  public void paint(Graphics g){
    // Called by AWT and directly by the loader thread. It draws the chosen view into bi, then
    // copies bi onto the image panel's graphics.
    super.paint(g);
    // vW is the width given to one view: the whole panel for the anaglyph, half of it for
    // side-by-side modes.
    int w=imgPanel.getSize().width, h=imgPanel.getSize().height, vW=w;
    // Drawing goes to the child panel's graphics, not to the frame's g.
    Graphics pg=imgPanel.getGraphics();
    // Si rien, dessiner un rectangle de fond
    if(crossedI==null)
    {
       pg.setColor(new Color(bgColor));
       pg.fillRect(0,0,w,h);
       if(msg!=null)
     {  pg.setColor(Color.white);
        pg.drawString(msg,20,20);}
        return;
      }
    // The buffer is rebuilt only when the panel size changes.
    if(bi==null || w!=bi.getWidth(null) || h!=bi.getHeight(null))
       bi=createImage(w,h);      
    Graphics ig=bi.getGraphics();
    // taille de l'image
    int iW=crossedI.getWidth(null)/2, iH=crossedI.getHeight(null);
    // choix de la vue : 0 anaglyphe, 1 croisee, 2 parallele
    if(anaglyphI!=null && kindViewC.getSelectedIndex()==0)
      currentKindView=0;
    else if(leftI!=null && rightI!=null && kindViewC.getSelectedIndex()==2)
       {currentKindView=2;vW/=2;}
    else if(leftI!=null && rightI!=null)
       {currentKindView=1;vW/=2;}
    else currentKindView=-1;

       // surlignement du lien pointe
    StereoBeeLink lk=null;
    // Looked up once here, and used below for both the highlight and the cursor.
    if(selectedLink>=0) lk=(StereoBeeLink)links.elementAt(selectedLink);

    // Calculer le nouveau paintFact
    double factor=-1;
    double zoom;
    String ifActuel=zoomTF.getText();
    // When flagZoomed is false, the scale fits the whole view: with vW 300, h 300 and a 600x400
    // view, zoom is min(0.5, 0.75) = 0.5. Otherwise the field's text is used.
    zoom=-1.;
    try{
     if(!flagZoomed)
       {flagZoomed=true;zoom=Math.min(vW/(double)iW,h/(double)iH);}
    else {zoom=nf.parse(ifActuel.replace(',','.')).doubleValue();}
   }catch(Throwable e){zoom=1.;}
    if(zoom>0) factor=zoom;

   if(factor<=0)factor=1.;

   // dimensions du cadre de cropping
     cropW=(int)(vW/factor);
     cropH=(int)(h/factor);
   // deplacement dans la vue
     if(cropW>iW)cropX=(iW-cropW)/2;
   else{if(cropX<0)cropX=0;
           else if(cropX>iW-cropW)
         cropX=iW-cropW;
     }
     // A crop larger than the picture is centred with a negative offset; otherwise it is kept
     // inside the picture. In the example, cropX is clamped to 0 and cropY becomes (400-600)/2 =
     // -100.
     if(cropH>iH)cropY=(iH-cropH)/2;
   else{if(cropY<0)cropY=0;
           else if(cropY+cropH>iH)
         cropY=iH-cropH;
     }
   // ideal paintfact
     factor=Math.min(vW/(double)cropW,h/(double)cropH);
     // The scale is recomputed for the whole-pixel crop, and any space left over is split evenly
     // to centre the picture. In the example, the factor stays 0.5 with both offsets 0.
     int pX=(int)((vW-cropW*factor)/2.), pY=(int)((h-cropH*factor)/2.);
     if(paintX!=pX || paintY!=pY || paintFact != factor)
     { paintX=pX; paintY=pY; paintFact = factor;
     }

    // Effacer l'image precedente
    ig.setColor(new Color(bgColor));
    // The buffer is cleared to the background before each draw.
    ig.fillRect(0,0,w,h);

    // Affichage des vues. Ajouter le message si existe
    if(crossedI!=null)
     switch(currentKindView){
       // Anaglyph: the link box is drawn twice in XOR mode, shifted by +Z in red and -Z in cyan,
       // and setPaintMode restores normal drawing afterwards.
       case 0:
     ig.drawImage(getCropped(anaglyphI,cropX,cropY,cropW,cropH),paintX,paintY,
       (int)(cropW*paintFact),(int)(cropH*paintFact),this);
         // Highlighted
         if(lk!=null)
         {ig.setXORMode(Color.black);
           ig.setColor(Color.red);
           ig.drawRect((int)(paintX+( (-cropX) + lk.X +lk.Z -lk.W/2)*paintFact),
            (int)(paintY+( (-cropY) + lk.Y -lk.H/2)*paintFact),
            (int)(lk.W*paintFact),(int)(lk.H*paintFact));
           ig.setColor(Color.cyan);
         ig.drawRect((int)(paintX+( (-cropX) + lk.X -lk.Z -lk.W/2)*paintFact),
            (int)(paintY+( (-cropY) + lk.Y -lk.H/2)*paintFact),
            (int)(lk.W*paintFact),(int)(lk.H*paintFact));
       ig.setPaintMode();
        }
      break;
       case 1:
     // Crossed: the right view sits on the left and the left view on the right. The highlight
     // boxes are shifted by -Z and +Z to match.
     ig.drawImage(getCropped(rightI,cropX,cropY,cropW,cropH),paintX,paintY,
      (int)(cropW*paintFact),(int)(cropH*paintFact),this);
     ig.drawImage(getCropped(leftI,cropX,cropY,cropW,cropH),vW+paintX,paintY,
       (int)(cropW*paintFact),(int)(cropH*paintFact),this);
    if(lk!=null){
          ig.setColor(Color.white);
          ig.drawRect((int)(paintX+( (-cropX) + lk.X -lk.Z -lk.W/2)*paintFact),
          (int)(paintY+( (-cropY) + lk.Y -lk.H/2)*paintFact),
          (int)(lk.W*paintFact),(int)(lk.H*paintFact));
          ig.drawRect((int)(vW+paintX+( (-cropX) + lk.X +lk.Z-lk.W/2)*paintFact),
          (int)(paintY+( (-cropY) + lk.Y -lk.H/2)*paintFact),
          (int)(lk.W*paintFact),(int)(lk.H*paintFact));
    }
       break;
       case 2:
     // Parallel: the left view sits on the left, so the Z shifts are swapped compared with crossed
     // mode.
     ig.drawImage(getCropped(leftI,cropX,cropY,cropW,cropH),paintX,paintY,
        (int)(cropW*paintFact),(int)(cropH*paintFact),this);
     ig.drawImage(getCropped(rightI,cropX,cropY,cropW,cropH),vW+paintX,paintY,
       (int)(cropW*paintFact),(int)(cropH*paintFact),this);
    if(lk!=null){
          ig.setColor(Color.white);
          ig.drawRect((int)(paintX+( (-cropX) + lk.X +lk.Z -lk.W/2)*paintFact),
          (int)(paintY+( (-cropY) + lk.Y -lk.H/2)*paintFact),
          (int)(lk.W*paintFact),(int)(lk.H*paintFact));
          ig.drawRect((int)(vW+paintX+( (-cropX) + lk.X -lk.Z-lk.W/2)*paintFact),
          (int)(paintY+( (-cropY) + lk.Y -lk.H/2)*paintFact),
          (int)(lk.W*paintFact),(int)(lk.H*paintFact));
    }
       break;
    }

   // The message is drawn over the picture, so "Loading..." or an error stays visible.
   if(msg!=null)
   {  ig.setColor(Color.white);
   ig.drawString(msg,20,20);}

   // Puis apparition du curseur main
   if(lk!=null)
    imgPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
   else if(flagZoomed){
    // Si le cadre de cropping ne couvre pas toute l'image, curseur de deplacement sinon curseur normal
    if(cropX>0 || cropY>0 || cropX+cropW<iW || cropY+cropH<iH)
     imgPanel.setCursor(new Cursor(Cursor.MOVE_CURSOR));
    else
     imgPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
   }
   else  imgPanel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
   // The finished frame is copied in one call.
   pg.drawImage(bi,0,0,this);

   // Shows the scale actually used; keyPressed and the next paint read it back from this field.
   zoomTF.setText(nf.format(paintFact));
  }

 }
