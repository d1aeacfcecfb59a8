package app.property

import kotlin.reflect.KProperty

/**
 * 可观察属性
 */
abstract class ObservableProperty<V>(initialValue: V) :
    ReadWriteProperty<Any?, V> {
    private var value: V = initialValue

    public override fun getValue(thisRef: Any?, property: KProperty<*>): V = value

    public override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        val oldValue = this.value
        if (!beforeChange(property, oldValue, value)) {
            return
        }
        this.value = value
        afterChange(property, oldValue, value)
    }

    /**
     * The callback which is called before a change to the property value is attempted.
     * The value of the property has not been changed yet.
     * If the callback returns `true`, the change to the property is applied.
     * If the callback returns `false`, the change to the property is vetoed.
     * @param property the metadata for the property.
     * @param oldValue the old vaule of property.
     * @param newValue the new vaule of property.
     */
    protected open fun beforeChange(property: KProperty<*>, oldValue: V, newValue: V): Boolean = true

    /**
     * The callback which is called after the change to the property is made.
     * The value of the property has already been changed when this callback is invoked.
     * @param property the metadata for the property.
     * @param oldValue the old vaule of property.
     * @param newValue the new vaule of property.
     */
    protected open fun afterChange(property: KProperty<*>, oldValue: V, newValue: V): Unit {}
}
