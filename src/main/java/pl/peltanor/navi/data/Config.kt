package pl.peltanor.navi.data

/** Lista plików dołączonych do aplikacji. */
object Config {
    /**
     * A fixed list of file names, each without a directory part.
     */
    val bundled: List<String> = listOf("moto-adventure.brf", "lookups.dat", "nogos.json")
}
