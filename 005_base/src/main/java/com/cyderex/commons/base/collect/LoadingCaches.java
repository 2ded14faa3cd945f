package com.cyderex.commons.base.collect;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Some useful {@link LoadingCache} initialise methods.
 */
public final class LoadingCaches {

    private LoadingCaches() {
        // utility class
    }

    public static <K, E> LoadingCache<K, Set<E>> newHashSetCache() {
        // No size or expiry limit: entries stay until invalidated. A key's first get creates an
        // empty mutable set that callers fill in place; the set itself is not thread-safe. Null
        // keys throw NullPointerException.
        return CacheBuilder.newBuilder().build(new CacheLoader<K, Set<E>>() {

            @Override
            public Set<E> load(K input) throws Exception {
                return Sets.newHashSet();
            }

        });
    }

    public static <K, E> LoadingCache<K, List<E>> newArrayListCache() {
        return CacheBuilder.newBuilder().build(new CacheLoader<K, List<E>>() {

            @Override
            public List<E> load(K input) throws Exception {
                return Lists.newArrayList();
            }

        });
    }

    public static <K, E, G> LoadingCache<K, Map<E, G>> newHashMapCache() {
        return CacheBuilder.newBuilder().build(
                new CacheLoader<K, Map<E, G>>() {

                    @Override
                    public Map<E, G> load(K input) throws Exception {
                        return Maps.newHashMap();
                    }

                });
    }

}
