/*
 * Drives one shared main window through its menus, tool windows and dialogs, opening a left and a
 * right test picture and checking the pixels, files, titles and texts that each job produces.
 * start moves any Preferences.par in the working folder aside, returns the window to English with
 * no pictures, and writes the two pictures. stop hides the windows, deletes the files the jobs
 * leave beside the jar and puts the preferences back. The tests run in name order on the same
 * window, so most tests that change a field, the language, resizing or a tool's values set it back
 * before they end.
 */
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.*;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

// The main window's jobs (issue 3), through the menus' own methods
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnaBuilderTest extends TestHelp {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * These are the left picture's colour, the right picture's colour, and their red-cyan anaglyph.
   * The anaglyph takes red 0xC8 from the left and green 0x78 and blue 0xDC from the right.
   */
  static final int LC = 0xC83264, RC = 0x1E78DC, ANA = 0xC878DC;
  static AnaBuilderMain m;
  static File dir, left, right, prefs, prefsBak;

  @BeforeClass public static void start() throws Exception {
    // A user's Preferences.par is kept as a .testbak copy for the whole run, because test06 saves
    // preferences; stop moves it back.
    prefs = new File(System.getProperty("user.dir"), "Preferences.par");
    prefsBak = new File(prefs.getPath() + ".testbak");
    if (prefs.exists()) Files.move(prefs.toPath(), prefsBak.toPath(), StandardCopyOption.REPLACE_EXISTING);
    m = main();
    edt(() -> {
      // A window left by another test class goes back to a fresh start
      m.reset();
      m.setLanguage("EN");
      // Both pictures are dropped and the final image is rebuilt, so no pair from another test
      // class carries over into these tests.
      m.abView.leftImage = m.abView.rightImage = null;
      m.abView.buildFinalBI();
    });
    dir = tmp.newFolder("pics");
    // The disc sits 10 pixels left of centre in the left picture and 10 pixels right in the right
    // one, a disparity of 20. Corner (5,5) keeps the plain colour that the tests sample.
    left = pic("left.png", LC, -10);
    right = pic("right.png", RC, 10);
  }

  @AfterClass public static void stop() throws Exception {
    // Hidden rather than disposed, because this window is shared with other test classes.
    for (Object w : m.tools.values()) ((Window) w).setVisible(false);
    m.abOptions.setVisible(false);
    m.abBorderer.setVisible(false);
    // Removes the files that the preview, the link map and the preferences save write beside the
    // jar.
    for (String n : new String[] {"tmpPreview.jpg", "tmpPreview.jpg.sbl", "Preferences.par"}) new File(m.ab.jarPath, n).delete();
    if (prefsBak.exists()) Files.move(prefsBak.toPath(), prefs.toPath());
  }

  // A plain colour with a white disc shifted by dx
  static File pic(String name, int c, int dx) throws Exception {
    // The picture is 200x150 and the disc has a radius of 30, centred at (100+dx, 75).
    return pic(new File(dir, name), 200, 150, (x, y) -> Math.hypot(x - 100 - dx, y - 75) < 30 ? 0xFFFFFF : c);
  }
  static JFrame tool(String name) throws Exception {
    // The one-element array carries the frame out of the lambda that runs on the event thread.
    JFrame[] w = new JFrame[1];
    edt(() -> w[0] = m.showTool(name));
    return w[0];
  }
  static void openPair() throws Exception { open(left, right); }
  /**
   * Paints the view synchronously on the event thread, so the asserts see the view as it was last
   * drawn.
   */
  static void paint() throws Exception { edt(() -> m.abView.paintPanel.paintImmediately(m.abView.paintPanel.getVisibleRect())); }
  static BufferedImage read(String name) throws Exception { return ImageIO.read(new File(dir, name)); }
  /**
   * Sums the absolute red, green and blue differences, and anything under 30 counts as the same
   * colour, which allows for JPEG and GIF rounding. For example, 0xC83264 against 0xCA3062 differs
   * by 2+2+2=6.
   */
  static boolean near(int a, int b) {
    return Math.abs((a >> 16) - (b >> 16)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255)) < 30;
  }
  /**
   * Returns the first showing window of class k. A null title matches any window; only when a
   * title is given is the window cast to Frame to compare it.
   */
  static Window showing(Class<?> k, String title) {
    for (Window w : Window.getWindows())
      if (w.isShowing() && k.isInstance(w) && (title == null || title.equals(((Frame) w).getTitle()))) return w;
    return null;
  }

  @Test public void test01StartShowsTheStatusBar() throws Exception {
    paint();
    assertTrue(m.ab.frameMain.isShowing());
    assertTrue(m.statusResL.isShowing() && m.cropDivTF.isShowing());
    assertTrue(m.statusScaleL.getText().startsWith("Fact="));
  }

  @Test public void test02OpenMakesRedCyanAnaglyph() throws Exception {
    // Through File -> Open and the loader that the Preferences choose: the picture browser, the
    // default, at the folder last used, then the standard dialog
    edt(() -> { m.abOptions.imageLoaderC.select("image browser"); m.chooser.setCurrentDirectory(dir); });
    // Cleared so that the windows which take the two answers below are at indexes 0 and 1.
    answered.clear();
    answer(left.getPath(), 1);
    click("OpenLeft");
    assertEquals(ABImageBrowser.class, answered.get(0));
    edt(() -> m.abOptions.imageLoaderC.select("standard dialog"));
    answer(right.getPath(), 1);
    click("OpenRight");
    assertEquals(JDialog.class, answered.get(1));
    paint();
    // The anaglyph corner combines the two pictures as ANA describes.
    assertEquals(ANA, rgb(m.abView.finalBI, 5, 5));
    assertEquals("left.png|right.png", m.ab.frameMain.getTitle());
    // The 200x150 pair is shown in an 800x600 crop, four times its size.
    assertEquals("Crop=(800x600)resized", m.statusResL.getText());
    assertEquals("Fact=" + m.nf.format(m.abView.paintPanel.rs), m.statusScaleL.getText());
    Image before = m.abView.leftImage;
    File bad = new File(dir, "bad.jpg");
    Files.writeString(bad.toPath(), "not a picture");
    // An unreadable file must give one error message and change neither the left picture nor the
    // title.
    messages.clear();
    answer("", 1);
    edt(() -> m.openImage(true, bad));
    assertEquals("[Impossible de lire l'image " + bad + "]", messages.toString());
    assertSame(before, m.abView.leftImage);
    assertEquals("left.png|right.png", m.ab.frameMain.getTitle());
  }

  @Test public void test03SavesJpegAndPngWithQualityBordersAndResize() throws Exception {
    openPair();
    String d = dir + File.separator;
    edt(() -> {
      m.save("SaveAnaglyph", d + "ana.png");
      m.save("SaveParallel", d + "par.png");
      m.save("SaveCrossed", d + "cro.jpg");
      m.save("SaveAnaglyph", d + "q100.jpg");
      // The quality is lowered for one save and set back to 100 before the bordered save.
      m.abOptions.jpgQualityTF.setText("10");
      m.save("SaveAnaglyph", d + "q10.jpg");
      m.abOptions.jpgQualityTF.setText("100");
      m.abBorderer.blackBorderTF.setText("10");
      m.save("SaveAnaglyph", d + "border.png");
      m.abBorderer.blackBorderTF.setText("0");
    });
    // ResizeOut toggles resizing of saved pictures. It is clicked a second time after small.png,
    // so only that save is resized.
    click("ResizeOut", null);
    edt(() -> {
      // With a maximum width of 100, each 200x150 view scales to 100x75, so the side-by-side
      // parallel save is 200x75.
      m.abOptions.resizeMaxXTF.setText("100");
      m.save("SaveParallel", d + "small.png");
      m.abOptions.resizeMaxXTF.setText("800");
    });
    click("ResizeOut", null);
    BufferedImage ana = read("ana.png"), par = read("par.png"), cro = read("cro.jpg"), border = read("border.png"), small = read("small.png");
    assertEquals(ANA, rgb(ana, 5, 5));
    // The anaglyph keeps the pictures' own 200-pixel width, not the 800-pixel view.
    assertEquals(200, ana.getWidth());
    // Parallel puts the left view first in a 400-wide picture; crossed swaps them, and as a JPEG
    // it is only compared with near.
    assertEquals(LC, rgb(par, 5, 5));
    assertEquals(RC, rgb(par, 395, 5));
    assertTrue(near(RC, rgb(cro, 5, 5)) && near(LC, rgb(cro, 395, 5)));
    // Quality 10 must give a file less than half the size of quality 100.
    assertTrue(new File(d + "q10.jpg").length() < new File(d + "q100.jpg").length() / 2);
    // A 10-pixel black border on each side gives 200+2*10=220. Pixel (5,5) lies in the border and
    // (15,15) lies in the picture.
    assertEquals(220, border.getWidth());
    assertEquals(0, rgb(border, 5, 5));
    assertEquals(ANA, rgb(border, 15, 15));
    assertEquals("200x75", small.getWidth() + "x" + small.getHeight());
  }

  @Test public void test04SavesAndReopensJpeg2000() throws Exception {
    openPair();
    File jp2 = new File(dir, "ana.jp2");
    answer("", 1);
    m.save("SaveAnaglyph", jp2.getPath());  // blocks in ABJP2Saver until its Save is clicked
    assertTrue(jp2.length() > 0);
    // The temporary PPM used for the JPEG 2000 save must be gone afterwards.
    assertFalse(new File(m.ab.jarPath, "tmpSave.ppm").exists());
    edt(() -> m.openImage(true, jp2));
    assertEquals("ana.jp2|right.png", m.ab.frameMain.getTitle());
    assertEquals(200, m.abView.leftImage.getWidth(null));
    // JPEG 2000 is lossy, so the reopened colour is compared with near.
    assertTrue(near(ANA, rgb(m.abView.leftFitBI, 5, 5)));
  }

  @Test public void test05LinkMapAndBordersPreview() throws Exception {
    openPair();
    // A linked object at view point (100,50), drawn from a 20x10 image.
    ABObject o = new ABObject();
    o.X = 100; o.Y = 50; o.Z = 3; o.link = "next.jpg";
    o.leftBI = o.rightBI = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
    m.abView.abObjects.add(o);
    // The Borders window's preview writes tmpPreview.jpg with its .sbl and opens a StereoBee
    // viewer.
    edt(() -> { m.abBorderer.setVisible(true); m.abBorderer.previewB.doClick(); });
    // Cleared straight away so that later tests save no objects.
    m.abView.abObjects.clear();
    File p = new File(m.ab.jarPath, "tmpPreview.jpg");
    assertEquals(p, m.abView.outLeftFile);
    // 400 wide: the two 200-wide views side by side.
    assertEquals(400, ImageIO.read(p).getWidth());
    // Saved at full size, a quarter of the 800x600 view
    assertEquals("1\n25 12 0 20 10 next.jpg\n", Files.readString(Paths.get(p + ".sbl")));
    StereoBeePanel sb = (StereoBeePanel) showing(StereoBeePanel.class, null);
    assertNotNull(sb);
    // The viewer loads its links some time later, so the test polls for up to five seconds.
    for (int i = 0; i < 50 && (sb.links == null || sb.links.size() == 0); i++) Thread.sleep(100);
    assertEquals("tmpPreview.jpg", sb.imageName);
    assertEquals(1, sb.links.size());
    sb.dispose();
  }

  @Test public void test06PreferencesSavedLoadedDefaultAndLookAndFeel() throws Exception {
    ABOptions op = m.abOptions;
    // Quality 42 and a maximum height of 480 are written to Preferences.par by the Save button.
    edt(() -> { op.setVisible(true); op.jpgQualityTF.setText("42"); op.resizeMaxYTF.setText("480"); op.saveB.doClick(); });
    // A restart reads Preferences.par back
    AnaBuilder[] again = new AnaBuilder[1];
    // A second AnaBuilder reads the file back. Its construction replaces
    // AnaBuilder.anaBuilderMain, so the shared window m is put back afterwards for the helpers.
    edt(() -> again[0] = new AnaBuilder());
    ABOptions op2 = AnaBuilder.anaBuilderMain.abOptions;
    AnaBuilder.anaBuilderMain = m;
    // Closes the second instance's main frame, Preferences window and Borders window.
    edt(() -> { again[0].frameMain.dispose(); op2.dispose(); op2.abM.abBorderer.dispose(); });
    assertEquals("42 42 480", op2.jpgQuality + " " + op2.jpgOptions.getQuality() + " " + op2.resizeMaxY);
    // Default restores quality 100 and a maximum height of 600.
    edt(() -> op.setDefaultB.doClick());
    assertEquals("100 600", op.jpgOptions.getQuality() + " " + op.resizeMaxY);
    lookAndFeel(op, op.lookAndFeelClassesV.indexOf("javax.swing.plaf.nimbus.NimbusLookAndFeel"));
    assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
    // Nimbus is built on Synth, so the button's UI class shows that the new look reached open
    // windows.
    assertTrue(op.saveB.getUI().getClass().getName().contains("synth"));
    // Entry 0 of the list gives Metal, which the other tests expect.
    lookAndFeel(op, 0);
    assertEquals("Metal", UIManager.getLookAndFeel().getName());
  }

  // Picks a look and feel in the Preferences window's list, as a user does
  static void lookAndFeel(ABOptions op, int i) throws Exception {
    // Choice.select posts no ItemEvent, so the event a user's pick would send is passed to
    // itemStateChanged by hand.
    edt(() -> op.lookAndFeelC.select(i));
    edt(() -> op.itemStateChanged(new ItemEvent(op.lookAndFeelC, ItemEvent.ITEM_STATE_CHANGED, op.lookAndFeelC.getItem(i), ItemEvent.SELECTED)));
  }

  @Test public void test07LanguageTranslatesOpenWindows() throws Exception {
    openPair();
    // The tools are opened before the switch, to show that windows already open are translated.
    ABStd std = (ABStd) tool("ABStd");
    ABSat sat = (ABSat) tool("ABSat");
    click("Lang", "FR");
    try {
      assertEquals("Qualit\u00e9 JPG [0,100]", m.abOptions.jpgQualityL.getText());
      assertEquals("Bord", m.abBorderer.blackBorderL.getText());
      assertEquals("Appliquer", std.apply.getText());
      assertEquals("Appliquer", sat.apply.getText());
    } finally {
      // In finally, so English returns even when an assert fails and later tests keep their
      // English texts.
      click("Lang", "EN");
    }
    assertEquals("Apply", sat.apply.getText());
  }

  @Test public void test08StandardColoursReachTheView() throws Exception {
    openPair();
    ABStd std = (ABStd) tool("ABStd");
    edt(() -> { std.lumTF.setText("60"); std.apply.doClick(); });
    // The new colours reach the view some time later, so the test polls for up to four seconds for
    // the corner to change.
    for (int i = 0; i < 40 && rgb(m.abView.finalBI, 5, 5) == ANA; i++) Thread.sleep(100);
    // Red 200, green 120 and blue 220 each 60 brighter, clipped at 255
    assertEquals(0xFFB4FF, rgb(m.abView.finalBI, 5, 5));
    Thread.sleep(300);
    // Restores the tool's colours and clears the brightness field for later tests.
    edt(() -> { std.restore.doClick(); std.lumTF.setText("0.0"); });
  }

  @Test public void test09PrintPreviewsAnaglyphAndCrossed() throws Exception {
    openPair();
    ABPrint pr = (ABPrint) tool("ABPrint");
    // The preview panel needs a real size before it can be painted into an image.
    sized(pr, (int) (m.ab.screenSize.width * 0.8), (int) (m.ab.screenSize.height * 0.8));
    edt(() -> pr.stereoCB.setSelectedItem("Anaglyph"));
    BufferedImage page = new BufferedImage(pr.previewP.getWidth(), pr.previewP.getHeight(), BufferedImage.TYPE_INT_RGB);
    edt(() -> pr.previewP.paint(page.getGraphics()));
    int seen = 0;
    // Samples every fourth pixel along a third of the page's height; more than 10 anaglyph hits
    // show that the pair was placed on the page.
    for (int x = 0; x < page.getWidth(); x += 4) if (rgb(page, x, page.getHeight() / 3) == ANA) seen++;
    assertTrue(seen > 10);
    edt(() -> pr.stereoCB.setSelectedItem("Crossed"));
    // The crossed pair at view size: two 800-wide views make 1600, with the right view first.
    BufferedImage c = (BufferedImage) pr.images.get(0);
    assertEquals(1600, c.getWidth());
    assertEquals(RC, rgb(c, 5, 5));
    assertEquals(LC, rgb(c, 1595, 5));
  }

  @Test public void test10RenamerConvertsNumberedSeries() throws Exception {
    File in = tmp.newFolder("series"), out = tmp.newFolder("converted");
    // Three blank 20x10 pictures, img1 to img3.
    for (int i = 1; i <= 3; i++) ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(in, "img" + i + ".png"));
    ABRenamer rn = (ABRenamer) tool("ABRenamer");
    edt(() -> {
      rn.inP.chooser.setSelectedFile(in);
      rn.outP.chooser.setSelectedFile(out);
      rn.inP.filterBaseTF.setText("img");
      rn.inP.filterExtTF.setText(".png");
      // Output number: 10 x N
      rn.outP.filterBaseTF.setText("conv");
      rn.outP.filterExtTF.setText(".jpg");
      rn.outP.factNTF.setText("10");
      rn.outP.factCTF.setText("0");
      rn.updateLists();  // what the window's repaint does
      rn.goB.doClick();
    });
    // N of 1, 2 and 3 gives conv10, conv20 and conv30, each still 20 wide.
    for (int i = 1; i <= 3; i++) assertEquals(20, ImageIO.read(new File(out, "conv" + i * 10 + ".jpg")).getWidth());
  }

  @Test public void test11WobbleGifHasLeftAndRightFrames() throws Exception {
    openPair();
    // Given without an extension; the file is read back as wobble.gif.
    answer(dir + File.separator + "wobble", 2);
    click("SaveWobble", null);
    ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
    r.setInput(ImageIO.createImageInputStream(new File(dir, "wobble.gif")));
    // Two frames: the left picture and then the right one.
    assertEquals(2, r.getNumImages(true));
    assertTrue(near(LC, rgb(r.read(0), 5, 5)));
    assertTrue(near(RC, rgb(r.read(1), 5, 5)));
  }

  @Test public void test12ExifListsJpegTags() throws Exception {
    openPair();
    File jpg = new File(dir, "exif.jpg");
    edt(() -> m.save("SaveAnaglyph", jpg.getPath()));
    // An Exif block after the start marker: its first directory names the camera's make and model
    byte[] make = "StereoCam\0".getBytes(), model = "Twin 2000\0".getBytes(), j = Files.readAllBytes(jpg.toPath());
    ByteBuffer tiff = ByteBuffer.allocate(38 + make.length + model.length);
    // "MM" marks big-endian order, 42 is the TIFF mark, the first directory is at offset 8, and it
    // holds two entries.
    tiff.put("MM".getBytes()).putShort((short) 42).putInt(8).putShort((short) 2);
    // Each 12-byte entry gives the tag, type 2 (ASCII), the count and the data offset. The
    // directory spans 2+2*12+4=30 bytes from offset 8, so the strings start at 38.
    tiff.putShort((short) 0x010F).putShort((short) 2).putInt(make.length).putInt(38);
    tiff.putShort((short) 0x0110).putShort((short) 2).putInt(model.length).putInt(38 + make.length);
    // A next-directory offset of zero ends the chain, and the two strings follow.
    tiff.putInt(0).put(make).put(model);
    // Marker 2 + length 2 + "Exif\0\0" 6 = 10 bytes before the TIFF data. The length field counts
    // itself but not the marker, hence 8 plus the TIFF size.
    ByteBuffer app1 = ByteBuffer.allocate(10 + tiff.capacity());
    app1.putShort((short) 0xFFE1).putShort((short) (8 + tiff.capacity())).put("Exif\0\0".getBytes()).put(tiff.array());
    try (OutputStream out = Files.newOutputStream(jpg.toPath())) {
      // The block goes right after the 2-byte start-of-image marker, ahead of the saved JPEG's own
      // segments.
      out.write(j, 0, 2);
      out.write(app1.array());
      out.write(j, 2, j.length - 2);
    }
    ABExif ex = (ABExif) tool("ABExif");
    answer(jpg.getPath(), 1);
    edt(() -> ex.loadB.doClick());
    String listed = ex.exifTA.getText();
    // The width comes from the saved JPEG itself, not from the added block.
    assertTrue(listed, listed.contains("Make - StereoCam") && listed.contains("Model - Twin 2000") && listed.contains("Image Width - 200 pixels"));
  }

  @Test public void test14QualityOutOfRangeIsClampedInTheField() throws Exception {
    ABOptions op = m.abOptions;
    messages.clear();
    answer("", 1);  // the error pane, if any
    edt(() -> { op.jpgQualityTF.setText("42"); op.jpgQualityTF.setText("150"); });
    // The empty task lets any events queued by the edits run before the check.
    edt(() -> {});
    // 150 is clamped to 100 in the field, the value and the JPEG options, with no error message.
    assertEquals("100 100 100 []", op.jpgQualityTF.getText() + " " + op.jpgQuality + " " + op.jpgOptions.getQuality() + " " + messages);
    edt(() -> op.jpgQualityTF.setText("-5"));
    edt(() -> {});
    // -5 is clamped up to 0.
    assertEquals("0 0", op.jpgQualityTF.getText() + " " + op.jpgOptions.getQuality());
    edt(() -> op.jpgQualityTF.setText("100"));
  }

  @Test public void test15RenamerReversesNumbersInItsOwnFolder() throws Exception {
    File in = tmp.newFolder("renumbered");
    // Each file's text tells which file it started as after the renaming.
    for (int i = 1; i <= 3; i++) Files.writeString(new File(in, "img" + i + ".png").toPath(), "picture " + i);
    ABRenamer rn = (ABRenamer) tool("ABRenamer");
    edt(() -> {
      rn.inP.chooser.setSelectedFile(in);
      rn.outP.chooser.setSelectedFile(in);
      rn.inP.filterBaseTF.setText("img");
      rn.inP.filterExtTF.setText(".png");
      rn.inP.updateThisList();
      // Output number: 4 - N, in the same folder, by moving
      rn.outP.filterBaseTF.setText("img");
      rn.outP.filterExtTF.setText(".png");
      // A factor of -1 and a step of 4 give 4-N, so 1, 2 and 3 become 3, 2 and 1.
      rn.outP.factNTF.setText("-1");
      rn.outP.factCTF.setText("0");
      rn.outP.incTF.setText("4");
      rn.updateLists();
      // Operation 1 moves the files; selecting 0 afterwards restores the first operation for later
      // tests.
      rn.opC.select(1);
      rn.goB.doClick();
      rn.opC.select(0);
    });
    // The contents are reversed, and no file is left over or added.
    for (int i = 1; i <= 3; i++) assertEquals("picture " + i, Files.readString(new File(in, "img" + (4 - i) + ".png").toPath()));
    assertEquals(3, in.list().length);
  }

  @Test public void test16LanguageFileKeepsLineBreaks() throws Exception {
    File f = new File(dir, "texts.txt");
    // The tag's attribute follows a line break, and the two words are on separate lines.
    Files.writeString(f.toPath(), "<TXT\nLng=\"EN\">\nHello\nworld");
    java.util.Vector v = new ABSgmlLoader().load(f.getPath());
    String words = "";
    // Collects only WORD objects, joined with "|".
    for (Object o : v) if (((ABSgObject) o).kind == ABSgObject.WORD) words += ((ABSgObject) o).text + "|";
    assertEquals("Hello|world|", words);
    ABSgTag t = (ABSgTag) v.get(0);
    assertEquals("TXT EN", t.tagName + " " + t.getValue("Lng"));
  }

  @Test public void test17FileTreeSelectsUrlPathAndExpandsVanishedFolder() throws Exception {
    // base/a/b/gone/sub: gone holds a subfolder, so it is listed as a folder that can be expanded.
    File base = tmp.newFolder("tree"), b = new File(base, "a" + File.separator + "b"), gone = new File(b, "gone");
    assertTrue(new File(gone, "sub").mkdirs());
    ABJBFileTree t[] = new ABJBFileTree[1];
    edt(() -> {
      t[0] = new ABJBFileTree();
      // Takes the root path, the URL of the folder to select and the root's URL.
      try { t[0].createTree(base.getPath(), base.toURI() + "a/b", base.toURI().toString()); } catch (Exception e) { throw new RuntimeException(e); }
    });
    assertEquals(b, t[0].getSelectionPath() == null ? null : t[0].getFile(t[0].getSelectionPath()));
    // The folder removed after it was listed is expanded as an empty folder
    assertTrue(new File(gone, "sub").delete() && gone.delete());
    Object[] node = new Object[1];
    edt(() -> {
      // Finds the row for gone and expands it after the folder was deleted.
      for (int r = 0; r < t[0].getRowCount(); r++)
        if (gone.equals(t[0].getFile(t[0].getPathForRow(r)))) { node[0] = t[0].getPathForRow(r).getLastPathComponent(); t[0].expandRow(r); }
    });
    assertEquals(0, t[0].getModel().getChildCount(node[0]));
  }

  /**
   * Named test13 so that name ordering runs it between test12 and test14, whatever its place in
   * the file.
   */
  @Test public void test13HelpAndAboutOpen() throws Exception {
    click("Help", null);
    click("ABAbout", null);
    Window help = showing(JFrame.class, "Help");
    assertNotNull(help);
    String page = "" + ((JEditorPane) find(help, JEditorPane.class)).getPage();
    // The English page, because start set the language to EN.
    assertTrue(page, page.endsWith("Doc/AnaBuilderEN.html"));
    help.dispose();
    assertNotNull(showing(ABAbout.class, null));
  }
}
