/*
 * Tests IndexedScripts, which copies index-prefixed scripts while shifting their index by an
 * offset and replacing @token@ placeholders, and which rejects names whose prefix is not a number.
 */
package com.dorvorix.gradle.scripts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexedScriptsTest {

  @TempDir
  File dir;

  @Test
  void copiesWithOffsetAndTokens() throws Exception {
    File from = new File(dir, "from");
    from.mkdirs();
    Files.writeString(new File(from, "007-init.sql").toPath(), "create @name@ ;\n");
    Project project = ProjectBuilder.builder().withProjectDir(dir).build();
    // Offset 100 turns index 007 into 107, and @name@ is replaced from the nested "tokens" map.
    // The returned list holds the new file names.
    List<String> names = IndexedScripts.copySequence(project, from.getPath(), new File(dir, "to"), 100,
        Map.of("tokens", Map.of("name", "PDB1")));
    assertEquals(List.of("107-init.sql"), names);
    assertEquals("create PDB1 ;\n", Files.readString(new File(dir, "to/107-init.sql").toPath()));
  }

  @Test
  void badIndexPrefixesFail() {
    // Offset 0 leaves the name as it is, and the dashes after the first one stay part of the name.
    assertEquals("000-a-b.sql", IndexedScripts.filenameWithSequenceOffset("000-a-b.sql", 0));
    // A name with no dash, an empty prefix or a non-digit in the prefix each throw a
    // GradleException.
    assertThrows(GradleException.class, () -> IndexedScripts.parseFilename("init.sql"));
    assertThrows(GradleException.class, () -> IndexedScripts.parseFilename("-init.sql"));
    assertThrows(GradleException.class, () -> IndexedScripts.parseFilename("x1-init.sql"));
  }

}
