// Stand-in for Fabric Loader's global property service for Mixin: a plain map of keys and values.
package net.fabricmc.loader;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Eigenschaften implements IGlobalPropertyService {

    private static final class Schluessel implements IPropertyKey {
    }

    private final Map<String, IPropertyKey> schluessel = new ConcurrentHashMap<>();
    private final Map<IPropertyKey, Object> werte = new HashMap<>();

    @Override
    public IPropertyKey resolveKey(String name) {
        return schluessel.computeIfAbsent(name, n -> new Schluessel());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) werte.get(key);
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        werte.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) werte.getOrDefault(key, defaultValue);
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object wert = werte.get(key);
        return wert != null ? wert.toString() : defaultValue;
    }
}
