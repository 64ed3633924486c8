package ir.welveto.app.helpers

object WaveformSampler {
    /**
     * Averages the samples into at most target buckets of (nearly) equal size; a list already no
     * longer than target is returned as a copy.
     */
    fun downsample(samples: List<Float>, target: Int): ArrayList<Float> {
        if (samples.size <= target || target <= 0) return ArrayList(samples)
        val result = ArrayList<Float>(target)
        for (i in 0 until target) {
            val from = i * samples.size / target
            val to = (i + 1) * samples.size / target
            result.add(samples.subList(from, to).average().toFloat())
        }
        return result
    }
}
