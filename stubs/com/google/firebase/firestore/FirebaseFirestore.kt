/*
 * Small working replacement for Cloud Firestore, a server that can't be had here. Documents are
 * kept in memory for the life of the process as Gson trees of the objects set; queries filter,
 * order, page and limit them as Firestore does: by the orderBy fields, else by the field of a range
 * filter, then by document id; numbers compare as numbers and strings by code point. Writes to a
 * collection in writeDenied fail as the server's security rules refuse them.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, LinkedHashMap<String, JsonObject>>()

    /** Collections that the security rules let no one write. */
    val writeDenied = HashSet<String>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun documents(path: String) = collections.getOrPut(path) { LinkedHashMap() }

    companion object {
        private val instance = FirebaseFirestore()
        internal val gson = Gson()

        @JvmStatic
        fun getInstance() = instance
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(JsonObject) -> Boolean> = emptyList(),
    private val orderFields: List<String> = emptyList(),
    private val rangeField: String? = null,
    private val limit: Long? = null,
    private val after: DocumentSnapshot? = null
) {
    fun whereEqualTo(field: String, value: Any?) = where(field, false, value) { it == 0 }

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where(field, true, value) { it >= 0 }

    fun whereLessThanOrEqualTo(field: String, value: Any) = where(field, true, value) { it <= 0 }

    fun orderBy(field: String) = Query(db, path, filters, orderFields + field, rangeField, limit, after)

    fun limit(limit: Long) = Query(db, path, filters, orderFields, rangeField, limit, after)

    fun startAfter(snapshot: DocumentSnapshot) = Query(db, path, filters, orderFields, rangeField, limit, snapshot)

    fun get(): Task<QuerySnapshot> {
        val order = orderFields.ifEmpty { listOfNotNull(rangeField) }
        val comparator = Comparator<DocumentSnapshot> { a, b ->
            order.map { compareFields(a.data!!.get(it), b.data!!.get(it)) }.firstOrNull { it != 0 } ?: a.id.compareTo(b.id)
        }
        var found = db.documents(path)
            .filter { (_, data) -> filters.all { it(data) } && order.all { data.has(it) } }
            .map { (id, data) -> DocumentSnapshot(id, data.deepCopy()) }
            .sortedWith(comparator)
        if (after != null) found = found.filter { comparator.compare(it, after) > 0 }
        if (limit != null) found = found.take(limit.toInt())
        return Tasks.forResult(QuerySnapshot(found))
    }

    private fun where(field: String, range: Boolean, value: Any?, accept: (Int) -> Boolean): Query {
        val expected = FirebaseFirestore.gson.toJsonTree(value)
        val filter = { data: JsonObject -> data.has(field) && accept(compareFields(data.get(field), expected)) }
        return Query(db, path, filters + filter, orderFields, if (range) field else rangeField, limit, after)
    }

    private companion object {
        /** Firestore's order of types, then of values within a type. */
        fun compareFields(a: JsonElement, b: JsonElement): Int {
            val byType = rank(a).compareTo(rank(b))
            return when {
                byType != 0 -> byType
                a.isJsonPrimitive && a.asJsonPrimitive.isBoolean -> a.asBoolean.compareTo(b.asBoolean)
                a.isJsonPrimitive && a.asJsonPrimitive.isNumber -> a.asBigDecimal.compareTo(b.asBigDecimal)
                a.isJsonPrimitive -> compareCodePoints(a.asString, b.asString)
                else -> a.toString().compareTo(b.toString())
            }
        }

        fun rank(e: JsonElement) = when {
            e.isJsonNull -> 0
            !e.isJsonPrimitive -> 4
            e.asJsonPrimitive.isBoolean -> 1
            e.asJsonPrimitive.isNumber -> 2
            else -> 3
        }

        fun compareCodePoints(a: String, b: String): Int {
            val x = a.codePoints().toArray()
            val y = b.codePoints().toArray()
            for (i in 0 until minOf(x.size, y.size)) if (x[i] != y[i]) return x[i].compareTo(y[i])
            return x.size.compareTo(y.size)
        }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    /** A new document with a random id. */
    fun document() = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20))

    fun document(documentPath: String) = DocumentReference(db, path, documentPath)
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore, private val path: String, val id: String
) {
    fun set(data: Any): Task<Void> {
        if (path in db.writeDenied) return Tasks.forException(FirebaseException("PERMISSION_DENIED: Missing or insufficient permissions."))
        db.documents(path)[id] = FirebaseFirestore.gson.toJsonTree(data).asJsonObject
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, db.documents(path)[id]?.deepCopy()))
}

class DocumentSnapshot internal constructor(val id: String, internal val data: JsonObject?) {
    /** Null when the document does not exist. */
    fun <T> toObject(valueType: Class<T>): T? = data?.let { FirebaseFirestore.gson.fromJson(it, valueType) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T> toObjects(clazz: Class<T>): List<T> = documents.mapTo(ArrayList()) { it.toObject(clazz)!! }
}
