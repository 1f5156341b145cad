package com.zentelio.litelegacy.cocovaults5.importer;

/** One donor plugin. */
public interface Importer {

    String name();

    /** Whether there is anything here worth importing. */
    boolean available();

    /**
     * Implementations report single vaults or files through context.fail. They throw only when the
     * whole import cannot proceed.
     */
    void run(ImportContext context, String extra) throws Exception;
}
