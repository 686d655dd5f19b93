package unnamed;

/**
 * Another name for FileHasher, kept for its callers.
 */
public class Md5Util extends FileHasher {
}
