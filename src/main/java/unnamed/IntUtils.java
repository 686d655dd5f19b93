package unnamed;

/**
 * 基本类型处理工具类
 */
public class IntUtils {

    /**
     * Convert long to non-negative int
     *
     * @param value any long number
     * @return non-negative int
     */
    public static int toPositiveInt(long value) {
        // Keeps the low 31 bits. For example, -1L gives 2147483647 and 0x80000001L gives 1.
        return (int) (value & 0x7fff_ffffL);
    }
}
