/*
 * JUnit runs the test class as a fresh Device loads it, not the copy JUnit found, so the tests
 * resolve their classes through that loader.
 */
package velsato.vm;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class on the Device stand-in, so that it uses the project's System and Vector.
 */
public class DeviceRunner extends BlockJUnit4ClassRunner {

  public DeviceRunner(Class<?> test) throws ClassNotFoundException, InitializationError {
    super(new Device().loadClass(test.getName()));
  }
}
