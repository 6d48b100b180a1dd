/*
 * Stand-in for the device's VM, which is not on this machine: a class loader that runs device
 * programs with the project's own java.lang.System and java.util.Vector in place of the JDK's.
 * Every class found in a class-path directory is defined here, rewritten so that those two names
 * become velsato.vm.System and velsato.vm.Vector, under which the project's own classes are
 * defined. The JDK and classes in jars come from the parent. Nothing here may call
 * java.lang.System: in this build that is the project's own class.
 */
package velsato.vm;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

public class Device extends ClassLoader {

  private static final Map<String, String> NAMES = new HashMap<>();
  static {
    NAMES.put("java/lang/System", "velsato/vm/System");
    NAMES.put("java/util/Vector", "velsato/vm/Vector");
  }
  private static final SimpleRemapper REMAPPER = new SimpleRemapper(NAMES);

  public Device() {
    super(Device.class.getClassLoader());
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        String file = name.replace('.', '/');
        for (Map.Entry<String, String> e : NAMES.entrySet())
          if (e.getValue().equals(file)) file = e.getKey();
        URL url = name.startsWith("java.") ? null : directoryResource(file + ".class");
        if (url == null) return super.loadClass(name, resolve);
        byte[] code = remap(url);
        c = defineClass(name, code, 0, code.length);
      }
      if (resolve) resolveClass(c);
      return c;
    }
  }

  /* The first copy of a resource that lies in a class-path directory, or null. */
  private URL directoryResource(String file) throws ClassNotFoundException {
    try {
      for (Enumeration<URL> urls = getParent().getResources(file); urls.hasMoreElements(); ) {
        URL url = urls.nextElement();
        if ("file".equals(url.getProtocol())) return url;
      }
      return null;
    } catch (IOException e) {
      throw new ClassNotFoundException(file, e);
    }
  }

  private static byte[] remap(URL url) throws ClassNotFoundException {
    try (InputStream in = url.openStream()) {
      ClassWriter writer = new ClassWriter(0);
      new ClassReader(in).accept(new ClassRemapper(writer, REMAPPER), 0);
      return writer.toByteArray();
    } catch (IOException e) {
      throw new ClassNotFoundException(url.toString(), e);
    }
  }

  /* Runs device program args[0] with the rest of the arguments. */
  public static void main(String[] args) throws Throwable {
    Method main = new Device().loadClass(args[0]).getMethod("main", String[].class);
    try {
      main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    } catch (java.lang.reflect.InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
