// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.algo;

/**
 * The type of a data set column.
 */
public final class DataType {

    public static final DataType StringType = new DataType("String");

    public static final DataType IntegerType = new DataType("Integer");

    public static final DataType LongType = new DataType("Long");

    public static final DataType BigDecimalType = new DataType("BigDecimal");

    public static final DataType TimestampType = new DataType("Timestamp");

    /** A column whose values keep the type they come with. */
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
