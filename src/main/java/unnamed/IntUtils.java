package unnamed;

/**
 * 基本类型处理工具类
 */
public class IntUtils {

    /**
     * Convert long to non-negative int
     *
     * @param l any long number
     * @return non-negative int
     */
    public static int toPositiveInt(long l) {
        // Keeps the low 31 bits. For example, -1L gives 2147483647 and 0x80000001L gives 1.
        return (int) (l & 0x7fff_ffffL);
    }
}
