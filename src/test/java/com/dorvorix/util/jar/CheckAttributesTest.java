/*
 * Tests CheckAttributes on small jars, each opened as a zip file system. A manifest holding the
 * required line passes, and otherwise an IllegalStateException lists the required attributes.
 */
package com.dorvorix.util.jar;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckAttributesTest {

  @TempDir
  Path dir;

  /**
   * The jar has only a manifest, with Manifest-Version and, unless permissions is null,
   * Permissions. The caller must close the returned file system.
   */
  FileSystem jar(String name, String permissions) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
    if (permissions != null) {
      manifest.getMainAttributes().putValue("Permissions", permissions);
    }
    Path path = dir.resolve(name);
    new JarOutputStream(new FileOutputStream(path.toFile()), manifest).close();
    return FileSystems.newFileSystem(path);
  }

  @Test
  void passesWithAttribute() throws Exception {
    try (FileSystem fs = jar("a.jar", "all-permissions")) {
      // The manifest line "Permissions: all-permissions" satisfies Manifests.ALL_PERMISSIONS.
      assertDoesNotThrow(() -> new CheckAttributes(Manifests.ALL_PERMISSIONS).apply(fs));
    }
  }

  @Test
  void failsWithoutAttribute() throws Exception {
    try (FileSystem fs = jar("b.jar", "sandbox")) {
      IllegalStateException x = assertThrows(IllegalStateException.class,
          () -> new CheckAttributes(Manifests.ALL_PERMISSIONS, "Sealed: true").apply(fs));
      // The message names both required lines, space-separated after "Missing attribute: "; this
      // manifest holds neither line.
      assertEquals("Missing attribute: Permissions: all-permissions Sealed: true", x.getMessage());
    }
  }

}
