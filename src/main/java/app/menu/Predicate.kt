/*
 * Represents a condition tree whose nodes carry a type code, an optional value and mask, and
 * children, and checks it three ways. evaluate tests the router alone, matchesValue tests one raw
 * value, and matchesItem tests a resolved configuration item, following FIELD nodes to a named
 * entry and passing that entry's raw value to matchesValue. Codes from 100 up describe the router,
 * so both matchers hand them to evaluate. Nodes are built with codes from Kind or the companion
 * getters and then filled through addChild, withMask and onField, each returning the same node for
 * chaining.
 */
package app.menu

import android.util.Log
import R.ConfigSession
import app.menu.filter.Router
import java.io.Serializable

class Predicate(type: Int, value: Any?) : Serializable {
    /**
     * Read only by MASK nodes; stays 0 unless withMask sets it.
     */
    private var mask: Int = 0
    /**
     * Operands of AND, OR and the ANY kinds; NOT and FIELD read only the first child, so they need
     * at least one.
     */
    private val children: ArrayList<Predicate> = ArrayList()
    private var type : Int = 0
    private var value: Any? = null

    init {
        this.type = type
        this.value  = value
    }

    fun addChild(child:Predicate):Predicate{
        children.add(child)
        return this
    }

    override fun toString():String{
        // value must be non-null here, or the !! throws.
        return this.value!!.toString()
    }

    fun evaluate(router:Router?) : Boolean{
        when(type){
            TYPE_CONTEXT_NAME->{
                // A null router gives false.
                return router?.hasPackage(value as String?) ?: false
            }
            TYPE_ALL->return true
            TYPE_SCOPE->{
                // True when value equals the board name, title or raw title. With a null router
                // all three read as null, so only a null value matches.
                return !(router?.boardName != value && router?.title != value && router?.rawTitle != value)
            }
            TYPE_NAME_EQ->{
                return router?.architecture == value
            }
            // Stops at the first true child; with no children the result is false.
            TYPE_OR->{
                children.forEach {
                    if(it.evaluate(router)){
                        return true
                    }
                }
                return false
            }
            // Stops at the first false child; with no children the result is true.
            TYPE_AND->{
                children.forEach {
                    if(!it.evaluate(router)){
                        return false
                    }
                }
                return true
            }
            TYPE_NOT->{
                if(children[0].evaluate(router)){
                    return false
                }
                return true
            }
            TYPE_TRUE->{
                return true
            }
            TYPE_ID_EQ->{
                return router?.rawName == value
            }
            TYPE_NUMBER->{
                // A null value tests bit 0; a null router gives false.
                if((router?.hasFlagBit(value as Int? ?: 0)) ?: false){
                    return true
                }
                return false
            }
            TYPE_NEVER->{
                return false
            }
            // In evaluate a FLAG node always passes; only matchesItem tests its bit.
            TYPE_FLAG->{
                return true
            }
            else->{
                // Value kinds such as EQUAL or MASK land here and give false, since they need a
                // value to compare.
                Log.w("Predicate A","CType not found ("+type+")")
                return false
            }
        }
    }

    /**
     * field is the entry that value nodes compare against. Trivial nodes pass, composite and FIELD
     * nodes recurse, and other value nodes compare the raw value of the entry found for field.
     */
    fun matchesItem(router: Router?, field: FormField, item: ConfigSession) : Boolean {
        if (isTrivial())
            return true
        // NAME_EQ is the lowest router code, so every router condition goes to evaluate, ignoring
        // field and item.
        if(type >= TYPE_NAME_EQ){
            return evaluate(router)
        }
        when(type){
            TYPE_OR->{
                children.forEach {
                    if(it.matchesItem(router,field,item)){
                        return true
                    }
                }
                return false
            }
            TYPE_AND->{
                children.forEach {
                    if(!it.matchesItem(router,field,item)){
                        return false
                    }
                }
                return true
            }
            TYPE_NOT->{
                if(children[0].matchesItem(router, field, item)){
                    return false
                }
                return true
            }
            TYPE_FIELD->{
                var field = value!!.toString()
                // The local field shadows the parameter: the node's value names an entry, and that
                // entry's definition becomes the field the child checks.
                var next = item.findNamedEntry(field).getDef()
                // The name "default" tests item.isCustom() instead, so a bool child with a null
                // value matches a custom item.
                if(field == "default"){
                    return children[0].matchesValue(router, item.isCustom())
                } else {
                    return children[0].matchesItem(router, next, item)
                }
            }
            TYPE_FLAG -> {
                // bit set in the router's feature mask, or the router has no mask at all
                val bit = value as Int
                // Example: value 3 with featureMask 8 gives 1 shl 3 = 8 and 8 and 8 = 8, so true.
                // A null router fails both tests.
                return (1 shl bit) and (router?.featureMask ?: 0) != 0 || (router?.featureMask == 0)
            }
            TYPE_TRUE->{
                return true
            }
        }

        // Value nodes are leaves, so children here only cause a warning and are not checked.
        if (children.size > 0)
            Log.w("Predicate B","CType not found ("+type+")")
        // An item with no entry for field passes.
        val entry = item.findMatchingEntry(field) ?: return true

        var itemValue: Any? = entry.getRawValue()
        if(itemValue == null){
            // A missing value counts as 0 for IN_LIST and NOT_EQUAL, so NOT_EQUAL against value 5
            // passes; other kinds fail on null.
            if(type == TYPE_IN_LIST || type == TYPE_NOT_EQUAL){
                itemValue = 0
            }
        }

        return itemValue != null && matchesValue(router, itemValue)
    }

    fun matchesValue(router:Router?, `val`: Any) : Boolean {
        // Codes above 100 go to evaluate; NAME_EQ itself is answered by its own branch below, with
        // the same result.
        if(type > TYPE_NAME_EQ){
            return evaluate(router)
        }
        when(type){
            TYPE_ALL->{
                return true
            }
            TYPE_EQUAL->{
                // Kotlin == calls equals, so boxed numbers of different types, such as Int 1 and
                // Long 1, are unequal.
                return `val` == value
            }
            TYPE_NULLABLE_EQ->{
                // With no value the node accepts true as a Boolean or 0 as an Int; false, 1 and
                // other types fail.
                if (this.value == null) {
                    val bo = `val` as? Boolean
                    if (bo != null) {
                        return bo
                    }

                    var asInt = `val` as? Int
                    if(asInt != null){
                        return asInt == 0
                    }

                    return false
                } else if (`val` is Boolean) {
                    // Non-zero stands for true: value 1 matches true, value 0 matches false.
                    return `val` == !(this.value == 0)
                } else {
                    return `val` == this.value
                }
            }
            TYPE_IN_LIST->{
                // The input becomes a list of numbers: a Boolean gives 1 or 0, a number array all
                // its elements, a number itself, and any other type an empty list that fails.
                // Example: value [1, 3] with input true gives [1], a match.
                val intList: ArrayList<Number> = arrayListOf()
                if(`val` is Boolean){
                    intList.add(if(`val` as Boolean) 1 else 0)
                } else if(`val` is Array<*> && `val`.isArrayOf<Number>()){
                    intList.addAll(`val` as Array<Number>)
                } else if(`val` is Number){
                    intList.add(`val` as Number)
                }

                for(i in this.value as Array<Number>){
                    if(intList.contains(i)){
                        return true
                    }
                }
                return false
            }
            TYPE_IN_ARRAY->{
                // val must be an IntArray and value an Int; other types throw ClassCastException.
                var li:IntArray = `val` as IntArray
                for(i in li){
                    if(i == this.value as Int){
                        return true
                    }
                }
                return false
            }
            TYPE_NOT_EQUAL->{
                return `val` != this.value
            }
            TYPE_MASK->{
                // Example: mask 12 and val 13 give 13 and 12 = 12, matching value 12. Without
                // withMask the mask is 0, so only value 0 matches.
                return (`val` as Int and mask) == this.value as Int
            }
            TYPE_FLAG ->{
                // Accepts every value; FLAG bits are tested only in matchesItem.
                Log.w("Predicate C","validate: "+this.value!!+" == "+`val`)
                return true
            }
            // All four kinds accept when any child accepts; with no children they give false.
            TYPE_ANY_OF, TYPE_ANY_MATCH, TYPE_ANY_VALUE, TYPE_OR ->{
                children.forEach {
                    if(it.matchesValue(router, `val`)){
                        return true
                    }
                }
                return false
            }
            TYPE_NOT->{
                if(children[0].matchesValue(router, `val`)){
                    return false
                }
                return true
            }
            TYPE_NAME_EQ->{
                return router?.architecture == this.value
            }
            TYPE_ID_EQ->{
                return router?.rawName == this.value
            }
            else->{
                Log.w("Predicate C","CType not found ("+type+")")
                return false
            }
        }
    }

    /**
     * Only ALL counts; matchesItem and MessageStore.getNames skip matching for it.
     */
    fun isTrivial():Boolean{
        return type == TYPE_ALL
    }

    fun withMask(mask:Int):Predicate{
        this.mask = mask
        return this
    }

    /**
     * A FIELD node reads this value as the name of the entry to descend into.
     */
    fun onField(on_field:String):Predicate{
        this.value = on_field
        return this
    }

    /**
     * value stays null, which suits composite nodes that only use children.
     */
    constructor(type:Int):this(type, null)

    /**
     * The predicate kinds of a definitions file ("pred" nodes, see ConfigParser.readPredicate),
     * each giving the node type it is built with.
     */
    object Kind {
        /** The predicate of a "pred" node that could not be read: no condition. */
        @JvmStatic fun none(): Predicate = create()
        // Integer and string values both compare by equality.
        @JvmStatic fun intValue(): Int = TYPE_EQUAL
        @JvmStatic fun numbers(): Int = TYPE_IN_LIST
        @JvmStatic fun numArrayAny(): Int = TYPE_IN_ARRAY
        @JvmStatic fun string(): Int = TYPE_EQUAL
        // NULLABLE_EQ treats a non-zero value as true.
        @JvmStatic fun bool(): Int = TYPE_NULLABLE_EQ
        @JvmStatic fun mask(): Int = TYPE_MASK
        // A slot is a FIELD node: it names an entry and tests it with its first child.
        @JvmStatic fun slot(): Int = TYPE_FIELD
        @JvmStatic fun and(): Int = TYPE_AND
        @JvmStatic fun or(): Int = TYPE_OR
        @JvmStatic fun not(): Int = TYPE_NOT
        @JvmStatic fun arch(): Int = TYPE_NAME_EQ
        @JvmStatic fun board(): Int = TYPE_SCOPE
        @JvmStatic fun daughterboard(): Int = TYPE_ID_EQ
        @JvmStatic fun addon(): Int = TYPE_CONTEXT_NAME
        /** A quickset bit, tested against the router's capability bits. */
        @JvmStatic fun id(): Int = TYPE_NUMBER
        // Its bit is tested against the feature mask only in matchesItem; evaluate and
        // matchesValue accept it unchecked.
        @JvmStatic fun syscap(): Int = TYPE_FLAG
        /** This client reads message ids and is the app the "norlarix" kind asks for. */
        @JvmStatic fun supportMsgId(): Int = TYPE_TRUE
        // TRUE passes in evaluate and matchesItem.
        @JvmStatic fun norlarix(): Int = TYPE_TRUE
    }

    companion object{
        /**
         * An ALL node, which isTrivial reports and evaluate, matchesItem and matchesValue all
         * accept.
         */
        fun create():Predicate{
            return Predicate(TYPE_ALL)
        }

        /**
         * These getters expose the private codes so nodes can be built and compared outside this
         * class.
         */
        fun getTypeContextName():Int {
            return TYPE_CONTEXT_NAME
        }


        fun getTypeAnd():Int {
            return TYPE_AND
        }


        fun getTypeName():Int {
            return TYPE_NAME_EQ
        }


        fun getTypeMask():Int {
            return TYPE_MASK
        }

        fun getTypeScope():Int {
            return TYPE_SCOPE
        }

        fun getTypeNullableEq():Int {
            return TYPE_NULLABLE_EQ
        }

        fun getTypeId():Int {
            return TYPE_ID_EQ
        }

        fun getTypeAll():Int {
            return TYPE_ALL
        }

        fun getTypeNot():Int {
            return TYPE_NOT
        }

        fun getTypeInList():Int {
            return TYPE_IN_LIST
        }

        fun getTypeAnyValue():Int {
            return TYPE_ANY_VALUE
        }

        fun getTypeInArray():Int {
            return TYPE_IN_ARRAY
        }

        fun getTypeOr():Int {
            return TYPE_OR
        }

        fun getTypeFlag():Int {
            return TYPE_FLAG
        }

        fun getTypeField():Int {
            return TYPE_FIELD
        }

        fun getTypeEqual():Int {
            return TYPE_EQUAL
        }

        fun getTypeNever():Int {
            return TYPE_NEVER
        }

        fun getTypeNumber():Int {
            return TYPE_NUMBER
        }

        fun getTypeTrue():Int {
            return TYPE_TRUE
        }

        /**
         * Codes below 100 structure the tree or test item values.
         */
        private val TYPE_ALL: Int = 0
        private val TYPE_AND: Int = 1
        private val TYPE_OR: Int = 2
        private val TYPE_NOT: Int = 3
        private val TYPE_FIELD: Int = 4
        private val TYPE_NULLABLE_EQ: Int = 10
        private val TYPE_ANY_OF: Int = 11
        private val TYPE_IS_SET: Int = 12
        private val TYPE_EQUAL: Int = 13
        private val TYPE_IN_LIST: Int = 14
        private val TYPE_MASK: Int = 15
        private val TYPE_ANY_MATCH: Int = 16
        private val TYPE_NOT_EQUAL: Int = 17
        private val TYPE_ANY_VALUE: Int = 18
        private val TYPE_IN_ARRAY: Int = 19
        private val TYPE_TRUE: Int = 20
        private val TYPE_FLAG: Int = 21

        /**
         * Router codes start at 100; the >= and > dispatch in matchesItem and matchesValue relies
         * on every router code being at least this.
         */
        private val TYPE_NAME_EQ: Int = 100
        private val TYPE_SCOPE: Int = 101
        private val TYPE_ID_EQ: Int = 102
        private val TYPE_CONTEXT_NAME: Int = 103
        private val TYPE_NUMBER: Int = 104
        private val TYPE_NEVER: Int = 105

    }
}
