package scratch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.*;
@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
  @Test public void dex() throws Exception {
    File f = new File("/tmp/srv/x.dex"); try (FileOutputStream o = new FileOutputStream(f)) { o.write("dex\n035\0".getBytes()); o.write(new byte[200]); }
    try { dalvik.system.DexFile.loadDex(f.getPath(), "/tmp/srv/x.odex", 0).close(); System.out.println("DEX OK"); } catch (Throwable t) { System.out.println("DEX FAIL " + t); }
  }
}
