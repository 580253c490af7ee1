package me.ew.rdns.lib;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class RdnsConfigTest {

    @Test
    public void setProviderKeepsWellFormedItemsInOrderAndCloneCopiesThem() {
        RdnsConfig config = new RdnsConfig()
                .setProvider("web|rdm.example.com|k1,gist|https://gist.example.com/raw|k2,broken||k4,gitlab|-|k3");

        List<RdnsConfig.ProviderConfig> providers = config.clone().getProviderConfigList();
        assertEquals(3, providers.size());
        String[][] expected = {{"web", "rdm.example.com", "k1"}, {"gist", "https://gist.example.com/raw", "k2"}, {"gitlab", "-", "k3"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], providers.get(i).getType());
            assertEquals(expected[i][1], providers.get(i).getExtra1());
            assertEquals(expected[i][2], providers.get(i).getKey());
        }
    }

    /**
     * getInstance throws when no Rdns.init has run in this JVM.
     */
    @Test(expected = IllegalStateException.class)
    public void getInstanceBeforeInitThrows() {
        Rdns.getInstance();
    }
}
