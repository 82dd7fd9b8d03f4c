/*
 * Supplies BitmapFactory instances to a Dagger object graph by calling its injected constructor
 * with four resolved dependencies. The linker first calls attach to look up each dependency
 * binding by key, getDependencies then reports them so the graph can link them, and get builds the
 * object from their values.
 */
package au.com.nordario.digital.virgindestinations.image;

import au.com.nordario.digital.virgindestinations.content.MemoryManager;
import au.com.nordario.digital.virgindestinations.utils.BitmapUtils;
import au.com.nordario.digital.virgindestinations.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BitmapFactory>} implementation which constructs
 * {@code BitmapFactory} through its injected constructor.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory> {
    /**
     * These stay null until attach runs, so get and getDependencies only work after linking.
     */
    private Binding<FileUtils> fileUtils;
    private Binding<BitmapUtils> bitmapUtils;
    private Binding<BitmapPool> bitmapPool;
    private Binding<MemoryManager> memoryManager;

    public BitmapFactory$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching the class's @Singleton
        // annotation.
        super("au.com.nordario.digital.virgindestinations.image.BitmapFactory", "members/au.com.nordario.digital.virgindestinations.image.BitmapFactory", true, BitmapFactory.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name; BitmapFactory.class is given as
        // the requester for error reporting.
        fileUtils = (Binding<FileUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
        bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("au.com.nordario.digital.virgindestinations.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
        bitmapPool = (Binding<BitmapPool>) linker.requestBinding("au.com.nordario.digital.virgindestinations.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
        memoryManager = (Binding<MemoryManager>) linker.requestBinding("au.com.nordario.digital.virgindestinations.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
    }

    /**
     * Only getBindings is filled, because every dependency arrives through the constructor and
     * none through injected fields.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(fileUtils);
        getBindings.add(bitmapUtils);
        getBindings.add(bitmapPool);
        getBindings.add(memoryManager);
    }

    @Override public BitmapFactory get() {
        // Arguments follow the constructor's parameter order, so that order must change together
        // with the constructor.
        BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
        return result;
    }

}
