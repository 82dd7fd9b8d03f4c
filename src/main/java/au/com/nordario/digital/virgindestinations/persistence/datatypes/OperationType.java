/*
 * Maps Operation fields to a string column for ORMLite: any field whose type is Operation or a
 * subtype is accepted, writing stores the concrete class name of the object, and reading always
 * yields null. The constructor is private, so getSingleton's instance is the only one.
 */
package au.com.nordario.digital.virgindestinations.persistence.datatypes;

import au.com.nordario.digital.virgindestinations.operation.Operation;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.lang.reflect.Field;

/**
 * ORMLite persister for Operation fields, kept in a VARCHAR column (the older tables'
 * currentStateChangingOperation). The column records the class of the operation that was running;
 * an operation does not outlive its process, so a stored value reads back as no operation.
 */
public class OperationType extends StringType {
    private static final OperationType _singleton = new OperationType();

    public static OperationType getSingleton() {
        return _singleton;
    }

    private OperationType() {
        super(SqlType.STRING, new Class<?>[] { Operation.class });
    }

    @Override
    public boolean isValidForField(Field field) {
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        // The concrete class is stored, so a subclass is written under its own fully qualified
        // name rather than as Operation.
        return javaObject.getClass().getName();
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        return null;
    }
}
