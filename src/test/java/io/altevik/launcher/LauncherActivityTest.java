package io.altevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
  @Test
  public void firstStartExtractsAssetsAndShowsGuideThenSecondStartChecksAtOnce() throws Exception {
    LauncherActivity cFirst = Host.Start().get();
    File cFiles = new File(cFirst.getApplicationInfo().dataDir, "files");
    assertEquals("version = '1.1.7'", Files.readAllLines(new File(cFiles, "CoreData/Python/version.py").toPath()).get(0));
    assertTrue(new File(cFiles, "Python/placeholder.txt").exists());
    assertTrue(new File(cFiles, "PylibAndroid/placeholder.txt").exists());
    assertTrue(new File(cFiles, "ResData.mpk").exists());
    assertEquals("1700000000000", Files.readAllLines(new File(cFiles, "lastmodified.txt").toPath()).get(0));
    assertNotNull(cFirst.findViewById(R.id.startButton));
    assertTrue(cFirst.IsFirstOpen());

    LauncherActivity cSecond = Host.Start().get();
    assertFalse(cSecond.IsFirstOpen());
    assertNull(cSecond.findViewById(R.id.startButton));
    assertNotNull(cSecond.findViewById(R.id.dottedLineProgressBar));
    Host.AwaitUpdate(cSecond);
  }

  @Test
  public void emptyTimestampFileLeadsToAFreshExtraction() throws Exception {
    File cFiles = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files");
    cFiles.mkdirs();
    Files.write(new File(cFiles, "lastmodified.txt").toPath(), new byte[0]);
    LauncherActivity cActivity = Host.Start().get();
    assertTrue(new File(cFiles, "ResData.mpk").exists());
    assertEquals("1700000000000", Files.readAllLines(new File(cFiles, "lastmodified.txt").toPath()).get(0));
    Host.AwaitUpdate(cActivity);
  }
}
