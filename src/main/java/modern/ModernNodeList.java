package modern;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.random.AbstractPlatformRandom;

/**
 * Random source backed by the calling thread's ThreadLocalRandom, fetched on every use.
 */
public final class ModernNodeList extends AbstractPlatformRandom {

    @Override
    public Random getImpl() {
        // Fetched on each call, not kept, so every thread uses its own generator.
        return ThreadLocalRandom.current();
    }
}
