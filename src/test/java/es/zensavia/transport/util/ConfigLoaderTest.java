package es.zensavia.transport.util;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConfigLoaderTest {

    @Test
    public void loadStopsAtTheHiddenBaseFolderProperty() {
        // the base folder's property name is hidden and empty, and System.getProperty refuses an empty key
        assertThrows(IllegalArgumentException.class, () -> new ConfigLoader().load());
    }
}
