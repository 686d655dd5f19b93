/*
 * Maps annotated entity classes to SQLite tables by reflection: it resolves table names, builds
 * CREATE TABLE statements and ContentValues from declared fields, fills objects from a Cursor, and
 * turns an object's one set field into a where clause and its argument. A tableName of
 * "find_account" marks a per-user table. Its name embeds the current user id, and its columns come
 * from the annotated class's superclass, since those subclasses declare no fields. Unset values
 * are marked by -1 for numbers and null for Strings, and such fields are skipped when writing or
 * matching.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class TableHelper {

    /**
     * For a per-user class the name is v2_user + id + _ + tableType. For example, user 42 and
     * QuestionTable give v2_user42_qa, and id 0 gives v2_user0_qa, the same name as
     * QuestionRecord's own table. The result changes whenever the user id does.
     */
    public static <T> String getTableName(Class<T> clazz) {

        TableAnnotation annotation = clazz.getAnnotation(TableAnnotation.class);

        if (annotation != null) {
            AppLog.logDebug("tableName", annotation.tableName());
            return "find_account".equals(annotation.tableName()) ?
                    "v2_user" + UserInfo.getInstance().getUserIdOrZero() + "_" + annotation.tableType() : annotation.tableName();
        } else {
            throw new IllegalStateException("You have not annotation TableAnnotation in class.");
        }
    }

    /**
     * Copies the cursor's current row into object for int, String and long fields whose names
     * match a column; other field types and absent columns are left unchanged. When clazz declares
     * no fields and its superclass is not BaseEntity, it recurses into the superclass, so
     * QuestionTable fills through QuestionRecord's fields. object must be an instance of clazz.
     */
    @MarkerAnnotation
    public static <T> void fillObject(Cursor cursor, Class<T> clazz, T object) throws IllegalAccessException, InstantiationException {
        Field[] fields = clazz.getDeclaredFields();

        if (fields.length == 0 && clazz.getSuperclass() != BaseEntity.class) {
            fillObject(cursor, clazz.getSuperclass(), object);
        }

        for (Field field : fields) {
            if (field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            // getColumnIndex returns -1 when the query did not select this column, so the field
            // keeps its current value.
            int index = cursor.getColumnIndex(field.getName());
            if (index == -1) {
                continue;
            }
            if (field.getType() == int.class) {
                field.setInt(object, cursor.getInt(index));
            } else if (field.getType() == String.class) {
                field.set(object, cursor.getString(index));
            } else if (field.getType() == long.class) {
                // field.set boxes the long, and Field unboxes it back into the primitive field.
                field.set(object, cursor.getLong(index));
            }
        }
    }

    /**
     * 遍历对象的所有字段，将不是默认值(-1 / null)的字段交给 visitor 处理。
     * boolean 类型的字段无法表示“无值”，直接抛出异常。
     */
    public static <T> void visitFields(T object, FieldVisitor visitor) {
        Class<?> clazz = object.getClass();
        TableAnnotation annotation = clazz.getAnnotation(TableAnnotation.class);
        Field[] fields;

        if (annotation == null || annotation.tableName().isEmpty()) {
            throw new RuntimeException("you must use TableAnnotation to annotate the table.");
        }

        if ("find_account".equals(annotation.tableName())) {
            if (annotation.tableType().isEmpty()) {
                throw new RuntimeException("as a user table, you must have a tableType when using TableAnnotation to annotate the table.");
            }

            // Per-user classes declare no columns themselves, so fields come from the direct
            // superclass, the same choice buildCreateSql makes.
            Class<?> superClazz = object.getClass().getSuperclass();
            if (superClazz == Object.class) {
                throw new RuntimeException("can't inherit Object.class directrly.");
            } else {
                fields = superClazz.getDeclaredFields();
            }

        } else {
            fields = clazz.getDeclaredFields();
        }

        for (Field field : fields) {
            if (field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            // Boolean fields are refused because none of their values can mean unset. TextValue
            // and other types match no branch and are never visited.
            if (field.getType() == boolean.class) {
                throw new RuntimeException("Field type cannot be boolean , cause it is no way to deal with when this field has no value");
            } else if (field.getType() == int.class) {
                try {
                    int _int = field.getInt(object);
                    if (_int != -1) {
                        visitor.visit(field.getName(), _int);
                    }
                } catch (IllegalAccessException | IllegalArgumentException ignored) {
                }
            } else if (field.getType() == String.class) {
                try {
                    // String.valueOf turns null into "null", so that text marks an unset String; a
                    // field whose real value is the text "null" is skipped as well.
                    String _string = String.valueOf(field.get(object));
                    if (_string != null && !"null".equals(_string)) {
                        visitor.visit(field.getName(), _string);
                    }
                } catch (IllegalAccessException | IllegalArgumentException ignored) {
                }
            } else if (field.getType() == long.class) {
                try {
                    long _long = field.getLong(object);
                    if (_long != -1) {
                        visitor.visit(field.getName(), _long);
                    }
                } catch (IllegalAccessException | IllegalArgumentException ignored) {
                }
            } else if (field.getType() == double.class) {
                try {
                    double _double = field.getDouble(object);
                    // A double or float equal to -1 counts as unset, just like an int.
                    if (_double != -1) {
                        visitor.visit(field.getName(), _double);
                    }
                } catch (IllegalAccessException ignored) {
                }
            } else if (field.getType() == float.class) {
                try {
                    float _float = field.getFloat(object);
                    if (_float != -1) {
                        visitor.visit(field.getName(), _float);
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }

    }

    /**
     * Collects the set fields of object into ContentValues keyed by field name, using the same -1
     * and null rules as visitFields, so an insert or update writes only the columns the caller
     * filled. Unlike visitFields, it takes the class explicitly and moves to the superclass only
     * when clazz declares no fields and the superclass is not BaseEntity. For example,
     * QuestionTable.class yields QuestionRecord's fields.
     */
    public static <T> ContentValues buildContentValues(T object, @NonNull Class<?> clazz) {

        ContentValues contentValues = new ContentValues();
        Field[] fields = clazz.getDeclaredFields();

        if ((fields == null || fields.length == 0) && clazz.getSuperclass() != BaseEntity.class) {
            fields = clazz.getSuperclass().getDeclaredFields();
        }

        for (Field field : fields) {
            if (field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            if (field.getType() == boolean.class) {
                throw new RuntimeException("Field type cannot be boolean , cause it is no way to deal with when this field has no value");
            } else if (field.getType() == int.class) {
                try {
                    int _int = ((field.getInt(object) == -1) ? -1 : field.getInt(object));
                    if (_int != -1) {
                        contentValues.put(field.getName(), _int);
                    }
                } catch (IllegalAccessException | IllegalArgumentException ignored) {
                }
            } else if (field.getType() == String.class) {
                try {
                    String _string = String.valueOf(field.get(object));
                    if (_string != null && !"null".equals(_string)) {
                        contentValues.put(field.getName(), _string);
                    }
                } catch (IllegalAccessException | IllegalArgumentException ignored) {
                }
            } else if (field.getType() == long.class) {
                try {
                    long _long = field.getLong(object);
                    if (_long != -1) {
                        contentValues.put(field.getName(), _long);
                    }
                } catch (IllegalAccessException | IllegalArgumentException ignored) {
                }
            } else if (field.getType() == double.class) {
                try {
                    double _double = field.getDouble(object);
                    if (_double != -1) {
                        contentValues.put(field.getName(), _double);
                    }
                } catch (IllegalAccessException ignored) {
                }
            } else if (field.getType() == float.class) {
                try {
                    float _float = field.getFloat(object);
                    if (_float != -1) {
                        contentValues.put(field.getName(), _float);
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }

        return contentValues;
    }

    /**
     * Builds a CREATE TABLE IF NOT EXISTS statement, resolving the name and the field source as
     * getTableName and visitFields do. Each field becomes its name and type plus optional PRIMARY
     * KEY, AUTOINCREMENT and DEFAULT, then a comma that is trimmed after the loop. Example:
     * Notification2 gives "CREATE TABLE IF NOT EXISTS notification (notification_id INTEGER
     * PRIMARY KEY AUTOINCREMENT ,post_id INTEGER,user_id INTEGER,img_url TEXT,...)".
     */
    public static <T> String buildCreateSql(Class<T> clazz) {
        AppLog.logDebug("reflection_sql", "start = " + System.currentTimeMillis());
        StringBuilder stringBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        TableAnnotation annotation = clazz.getAnnotation(TableAnnotation.class);
        Field[] fields;

        if (annotation == null || annotation.tableName().isEmpty()) {
            throw new RuntimeException("you must use TableAnnotation to annotate the table.");
        }

        if ("find_account".equals(annotation.tableName())) {
            if (annotation.tableType().isEmpty()) {
                throw new RuntimeException("as a user table, you must have a tableType when using TableAnnotation to annotate the table.");
            }
            // This repeats getTableName's per-user naming, so the two must change together.
            stringBuilder.append("v2_user").append(UserInfo.getInstance().getUserIdOrZero()).append("_").append(annotation.tableType()).append(" (");

            Class<?> superClazz = clazz.getSuperclass();
            if (superClazz == Object.class) {
                throw new RuntimeException("can't inherit Object.class directrly.");
            } else {
                fields = superClazz.getDeclaredFields();
            }

        } else {
            stringBuilder.append(annotation.tableName()).append(" (");

            fields = clazz.getDeclaredFields();
        }

        boolean haveOption = false;
        boolean havePrimaryKey = false;

        for (Field field : fields) {
            if (field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);

            String name = field.getName();

            // 每个字段的选项单独计算，主键和自增只取第一次出现的
            boolean primaryKey = false;
            String defaultValue = null;
            boolean autoIncrement = false;

            ColumnOptions options = field.getAnnotation(ColumnOptions.class);
            if (options != null) {

                // Only the first field with primaryKey true, in getDeclaredFields order, gets
                // PRIMARY KEY. In PracticeRecord, when id comes first, practice_id's flag is
                // ignored and that column is a plain VARCHAR.
                if (!havePrimaryKey) {
                    primaryKey = options.primaryKey();
                    havePrimaryKey = primaryKey;
                }

                // Likewise, only the first field with autoIncrement true gets AUTOINCREMENT.
                if (!haveOption) {
                    autoIncrement = options.autoIncrement();
                    haveOption = autoIncrement;
                }
                // defaultValue is inserted into the SQL unquoted, so a text default has to carry
                // its own quotes.
                defaultValue = options.defaultValue();
            }

            // int and long both map to INTEGER, String to VARCHAR and TextValue to TEXT; any other
            // type, including double and float, throws.
            if (field.getType() == int.class || field.getType() == long.class) {
                stringBuilder.append(name).append(" INTEGER");
            } else if (field.getType() == String.class) {
                stringBuilder.append(name).append(" VARCHAR");
            } else if (field.getType() == TextValue.class) {
                stringBuilder.append(name).append(" TEXT");
            } else if (field.getType() == boolean.class) {
                stringBuilder.append(name).append(" INTEGER");
            } else {
                throw new RuntimeException("have no match this field type in DAO.");
            }

            if (primaryKey) {
                stringBuilder.append(" PRIMARY KEY");
            }
            if (autoIncrement) {
                stringBuilder.append(" AUTOINCREMENT ");
            }

            if (defaultValue != null && !defaultValue.isEmpty()) {
                stringBuilder.append(" DEFAULT ").append(defaultValue);
            }

            stringBuilder.append(",");
        }

        // Removes the comma left after the last column.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append(")");
        AppLog.logDebug("reflection_sql", "end   = " + System.currentTimeMillis());
        AppLog.logDebug("reflection_sql", "sql   =\n" + stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * Turns the single set field of object into key=?. For example, a QuestionTable with only
     * image_search_id = 5 gives image_search_id=?, paired with buildWhereArgs on the same object,
     * which gives {"5"}. A second set field throws, so every other field must hold -1 or null.
     */
    public static <T> String buildWhereClause(T object) throws IllegalAccessException {
        FieldVisitor<String> visitor = new FieldVisitor<String>() {

            StringBuilder where = new StringBuilder();
            private int argsCount = 0;

            @Override
            public String result() {
                return whereClause();
            }

            @Override
            public void visit(String key, Object value) {
                if (argsCount > 0) {
                    throw new RuntimeException("NOT support >1 args as condition when spelling 'where'.");
                }
                argsCount++;
                where.append(key).append("=?");
            }

            public String whereClause() {
                return where.toString();
            }
        };
        visitFields(object, visitor);
        return visitor.result();
    }


    /**
     * Lists each set field's value as a String in visit order. Used with buildWhereClause, which
     * allows one field, the result holds one element, or none when nothing is set.
     */
    public static <T> String[] buildWhereArgs(T object) throws IllegalAccessException {
        FieldVisitor<String[]> visitor = new FieldVisitor<String[]>() {
            ArrayList<String> list = new ArrayList<>();

            @Override
            public String[] result() {
                return toArray();
            }

            @Override
            public void visit(String key, Object value) {
                list.add(String.valueOf(value));
            }

            public String[] toArray() {
                return list.toArray(new String[list.size()]);
            }
        };
        visitFields(object, visitor);
        return visitor.result();
    }


    /* package */interface FieldVisitor<T> {
        /**
         * visitFields calls this once per set field with the column name and boxed value; result
         * is read after the walk.
         */
        void visit(String key, Object value);

        T result();
    }

}
