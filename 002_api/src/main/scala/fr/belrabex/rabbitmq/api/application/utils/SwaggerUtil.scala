/*
 * Turns Scala types and field annotations into OpenAPI JSON using runtime reflection.
 * ApiDescription, ApiEnum and ApiExample* annotations on case class accessors supply descriptions,
 * enum values and examples. SwaggerReads pairs a Play JSON Reads with ApiField metadata; it is
 * built per field by SwaggerPath or per case class, then combined with `and`. The parameter,
 * request body and path builders read it and emit operation objects whose responses come from
 * SwaggerResponse. Schema calls for non-primitive types register those types in SwaggerRegistry by
 * simple name, so allSchemas holds only types reached before it is called.
 */
package fr.belrabex.rabbitmq.api.application.utils

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.collection.mutable
import scala.reflect.runtime.universe._
import scala.util.matching.Regex

object SwaggerUtil {

  /**
   * The annotation tree's first child is its constructor reference and the tail holds the
   * arguments. The first literal of the wanted type is returned, and None when no argument is such
   * a literal, e.g. a non-literal expression. The four helpers below work the same way for other
   * literal types.
   */
  private def stringArgOf(ann: Annotation): Option[String] =
    ann.tree.children.tail.collectFirst { case Literal(Constant(s: String)) => s }

  private def intArgOf(ann: Annotation): Option[Int] =
    ann.tree.children.tail.collectFirst { case Literal(Constant(i: Int)) => i }

  private def longArgOf(ann: Annotation): Option[Long] =
    ann.tree.children.tail.collectFirst { case Literal(Constant(l: Long)) => l }

  private def doubleArgOf(ann: Annotation): Option[Double] =
    ann.tree.children.tail.collectFirst { case Literal(Constant(d: Double)) => d }

  private def booleanArgOf(ann: Annotation): Option[Boolean] =
    ann.tree.children.tail.collectFirst { case Literal(Constant(b: Boolean)) => b }

  /**
   * Matches annotations by fully qualified type name. With no ApiDescription, or one whose
   * argument is not a string literal, the result is the empty string, which callers treat as
   * undocumented.
   */
  private def descriptionOf(m: MethodSymbol): String =
    m.annotations.collectFirst {
      case ann if ann.tree.tpe.typeSymbol.fullName == typeOf[ApiDescription].typeSymbol.fullName =>
        stringArgOf(ann).getOrElse("")
    }.getOrElse("")

  /**
   * Walks calls such as Seq("A", "B"), an Apply over a TypeApply, and collects string literals
   * left to right, giving Seq("A", "B"). Any other tree shape, e.g. a reference to a val,
   * contributes nothing.
   */
  private def extractStringLiterals(tree: Tree): Seq[String] = tree match {
    case Literal(Constant(s: String)) => Seq(s)
    case Apply(fun, args) => extractStringLiterals(fun) ++ args.flatMap(extractStringLiterals)
    case TypeApply(fun, args) => extractStringLiterals(fun) ++ args.flatMap(extractStringLiterals)
    case _ => Seq.empty
  }

  /**
   * Expects ApiEnum to carry at least two arguments, values then descriptions; fewer throws when
   * indexing. zipAll pads the shorter list with "", so values ("A", "B") with descriptions
   * ("first") give (A, first) and (B, ""). None means no ApiEnum at all; Some(empty) means an
   * annotation whose lists held no literals.
   */
  private def enumInfoOf(m: MethodSymbol): Option[Seq[(String, String)]] =
    m.annotations.collectFirst {
      case ann if ann.tree.tpe.typeSymbol.fullName == typeOf[ApiEnum].typeSymbol.fullName =>
        val args = ann.tree.children.tail
        val values = extractStringLiterals(args.head)
        val descriptions = extractStringLiterals(args(1))
        values.zipAll(descriptions, "", "").map { case (v, d) => (v, d) }
    }

  /**
   * The first example annotation on the accessor decides the JSON type, and a missing literal
   * falls back to "", 0 or false. JsNull is returned only when no example annotation exists, and
   * callers use it as the "no example" marker.
   */
  private def exampleOf(m: MethodSymbol): JsValue =
    m.annotations.collectFirst {
      case ann if ann.tree.tpe.typeSymbol.fullName == typeOf[ApiExampleString].typeSymbol.fullName =>
        JsString(stringArgOf(ann).getOrElse(""))
      case ann if ann.tree.tpe.typeSymbol.fullName == typeOf[ApiExampleInt].typeSymbol.fullName =>
        JsNumber(BigDecimal(intArgOf(ann).getOrElse(0)))
      case ann if ann.tree.tpe.typeSymbol.fullName == typeOf[ApiExampleLong].typeSymbol.fullName =>
        JsNumber(BigDecimal(longArgOf(ann).getOrElse(0L)))
      case ann if ann.tree.tpe.typeSymbol.fullName == typeOf[ApiExampleDouble].typeSymbol.fullName =>
        JsNumber(BigDecimal(doubleArgOf(ann).getOrElse(0.0)))
      case ann if ann.tree.tpe.typeSymbol.fullName == typeOf[ApiExampleBoolean].typeSymbol.fullName =>
        JsBoolean(booleanArgOf(ann).getOrElse(false))
    }.getOrElse(JsNull)

  private def isOptionType(t: Type): Boolean =
    t.typeConstructor =:= typeOf[Option[_]].typeConstructor

  /**
   * Strips one Option layer only.
   */
  private def unwrapOption(t: Type): Type =
    if (isOptionType(t)) t.typeArgs.head else t

  /**
   * Private variant used by fromAnnotatedCaseClass: an outer Option is stripped without adding
   * nullable, since that caller adds it itself. DateTime is described like Long, as an int64
   * integer. Seq subtypes recurse on their first type argument, e.g. Seq[Option[Int]] gives an
   * array whose items are {"type":"integer"}.
   */
  private def schemaForType(t: Type): JsValue = {
    val base = unwrapOption(t)
    if (base =:= typeOf[String]) Json.obj("type" -> "string")
    else if (base =:= typeOf[Int]) Json.obj("type" -> "integer")
    else if (base =:= typeOf[Long]) Json.obj("type" -> "integer", "format" -> "int64")
    else if (base =:= typeOf[Double]) Json.obj("type" -> "number")
    else if (base =:= typeOf[Boolean]) Json.obj("type" -> "boolean")
    else if (base =:= typeOf[DateTime]) Json.obj("type" -> "integer", "format" -> "int64")
    else if (base <:< typeOf[Seq[_]]) {
      Json.obj("type" -> "array", "items" -> schemaForType(base.typeArgs.head))
    } else if (base.typeSymbol.fullName.startsWith("play.api.libs.json.")) {
      // Not registered (see SwaggerRegistry), so described inline as a free-form object.
      Json.obj("type" -> "object")
    } else {
      // Registering before emitting the $ref puts the referenced component into allSchemas. The
      // reference uses only the simple type name.
      SwaggerRegistry.ensureRegistered(base)
      Json.obj("$ref" -> s"#/components/schemas/${base.typeSymbol.name}")
    }
  }

  // A field is documented when it has a description, enum values or an example
  private def isDocumentedField(desc: String, enumVals: Option[Seq[(String, String)]], example: JsValue): Boolean =
    desc.nonEmpty || enumVals.exists(_.nonEmpty) || example != JsNull

  object SwaggerReads {

    /**
     * Registers T as a component, then builds one ApiField per documented case accessor; accessors
     * with no description, enum or example are dropped. With allFieldsOptional every field is
     * optional; otherwise only Option fields are. rootSchema names T, so a request body built from
     * the result is a $ref to the component rather than the field list.
     */
    def fromAnnotatedCaseClass[T: TypeTag](allFieldsOptional: Boolean = false)(implicit r: Reads[T]): SwaggerReads[T] = {
      val tpe = typeOf[T]
      val name = tpe.typeSymbol.name.toString
      SwaggerRegistry.ensureRegistered(tpe)
      val fields = tpe.decls.collect {
        case m: MethodSymbol if m.isCaseAccessor =>
          val desc = descriptionOf(m)
          val enumList = enumInfoOf(m).getOrElse(Seq.empty)
          val ex = exampleOf(m)
          // enumList is wrapped in Some even when empty; isDocumentedField checks emptiness
          // itself.
          if (!isDocumentedField(desc, Some(enumList), ex)) {
            None
          } else {
            val fieldName = m.name.toString
            val retType = m.returnType
            // E.g. a field count: Option[Int] becomes required = false with schema
            // {"type":"integer","nullable":true}. A field name: String becomes required = true
            // unless allFieldsOptional is set.
            val required = if (allFieldsOptional) false else !isOptionType(retType)
            val baseSchema = schemaForType(retType).as[JsObject]
            Some(ApiField(
              name = fieldName,
              schema = if (isOptionType(retType)) baseSchema + ("nullable" -> JsBoolean(true)) else baseSchema,
              required = required,
              description = desc,
              values = Some(enumList),
              example = ex
            ))
          }
      }.toSeq.flatten
      SwaggerReads[T](
        fields = fields,
        reads = r,
        rootSchema = Some(name)
      )
    }
  }

  /**
   * Implicit fallback for any T with a TypeTag and a Reads. It carries no field metadata, only the
   * root schema name, so such a body is documented solely by T's registered component.
   */
  implicit def caseClassBody[T: TypeTag](implicit r: Reads[T]): SwaggerReads[T] = {
    val name = typeOf[T].typeSymbol.name.toString
    SwaggerRegistry.ensureRegistered(typeOf[T])
    SwaggerReads[T](fields = Seq.empty, reads = r, rootSchema = Some(name))
  }

  sealed trait SwaggerResponseLike {
    def schema: JsValue
  }

  /**
   * schema is recomputed on every call and registers T each time it meets a case class.
   * SwaggerSchema adds nullable for an Option[T] response.
   */
  case class SwaggerResponse[T: TypeTag]() extends SwaggerResponseLike {
    override def schema: JsValue = SwaggerSchema.schemaForType(typeOf[T])
  }

  /**
   * Converts Play-style route parameters to OpenAPI templates: "/queues/:vhost/:name" becomes
   * "/queues/{vhost}/{name}", and pathParamNames gives Set("vhost", "name"). Only names made of
   * letters, digits and underscores match.
   */
  object OpenApiPathUtil {
    private val PathParam: Regex = ":([A-Za-z0-9_]+)".r

    def toOpenApiPath(p: String): String =
      PathParam.replaceAllIn(p, m => s"{${m.group(1)}}")

    def pathParamNames(p: String): Set[String] =
      PathParam.findAllMatchIn(p).map(_.group(1)).toSet
  }

  /**
   * values holds (value, description) pairs, and example is JsNull when absent. The builders call
   * schema.as[JsObject], so schema must be a JSON object.
   */
  case class ApiField(
                       name: String,
                       schema: JsValue,
                       required: Boolean,
                       description: String = "",
                       values: Option[Seq[(String, String)]] = None,
                       example: JsValue = JsNull){}

  case class ApiSchemaDef(fields: Seq[ApiField])

  /**
   * Carries body overrides through `and` chains, with the left side winning when both set one.
   * rootSchema is not carried, so a combined reader has none.
   */
  private def mergeHttpOverride[T](left: SwaggerReads[_], right: SwaggerReads[_], out: SwaggerReads[T]): SwaggerReads[T] =
    out.copy(
      httpBodySchemaOverride = left.httpBodySchemaOverride.orElse(right.httpBodySchemaOverride),
      httpBodyTypeOverride = left.httpBodyTypeOverride.orElse(right.httpBodyTypeOverride)
    )

  /**
   * Fields are concatenated in call order and the Reads are joined with Play's functional builder,
   * so a and b reads a tuple (A, B).
   */
  implicit class SwaggerReads1Ops[A](a: SwaggerReads[A]) {
    def and[B](b: SwaggerReads[B]): SwaggerReads[(A, B)] = {
      val out = SwaggerReads(a.fields ++ b.fields, (a.reads and b.reads).tupled)
      mergeHttpOverride(a, b, out)
    }
  }

  /**
   * Each further arity flattens the nested pair Play produces, so ((a, b), c) becomes (a, b, c).
   * The classes below extend chains up to six readers.
   */
  implicit class SwaggerReads2Ops[A, B](ab: SwaggerReads[(A, B)]) {
    def and[C](c: SwaggerReads[C]): SwaggerReads[(A, B, C)] = {
      val out = SwaggerReads(ab.fields ++ c.fields, (ab.reads and c.reads).tupled.map { case ((a, b), c0) => (a, b, c0) })
      mergeHttpOverride(ab, c, out)
    }
  }

  implicit class SwaggerReads3Ops[A, B, C](abc: SwaggerReads[(A, B, C)]) {
    def and[D](d: SwaggerReads[D]): SwaggerReads[(A, B, C, D)] = {
      val out = SwaggerReads(abc.fields ++ d.fields, (abc.reads and d.reads).tupled.map { case ((a, b, c), d0) => (a, b, c, d0) })
      mergeHttpOverride(abc, d, out)
    }
  }

  implicit class SwaggerReads4Ops[A, B, C, D](abcd: SwaggerReads[(A, B, C, D)]) {
    def and[E](e: SwaggerReads[E]): SwaggerReads[(A, B, C, D, E)] = {
      val out = SwaggerReads(abcd.fields ++ e.fields, (abcd.reads and e.reads).tupled.map { case ((a, b, c, d), e0) => (a, b, c, d, e0) })
      mergeHttpOverride(abcd, e, out)
    }
  }

  implicit class SwaggerReads5Ops[A, B, C, D, E](abcde: SwaggerReads[(A, B, C, D, E)]) {
    def and[F](f: SwaggerReads[F]): SwaggerReads[(A, B, C, D, E, F)] = {
      val out = SwaggerReads(abcde.fields ++ f.fields, (abcde.reads and f.reads).tupled.map { case ((a, b, c, d, e), f0) => (a, b, c, d, e, f0) })
      mergeHttpOverride(abcde, f, out)
    }
  }

  /**
   * JsPath renders __ \ "name" as "/name", so fieldName is "name"; a nested path such as "/a/b"
   * gives "a/b".
   */
  case class SwaggerPath(path: JsPath) {

    private def fieldName: String =
      path.toString.stripPrefix("/")

    /**
     * Builds a required field whose schema comes from the SwaggerType instance for T. Plain enum
     * values are paired with themselves as their own description, e.g. Seq("x") becomes (x, x).
     */
    def read[T](description: String = "", example: JsValue = JsNull, values: Option[Seq[String]] = None)(implicit r: Reads[T], m: SwaggerType[T]): SwaggerReads[T] = {
      SwaggerReads(fields = Seq(ApiField(fieldName, m.schema, required = true, description = description, values = values.map(_.map(v => (v, v))), example = example)), reads = path.read[T])
    }

    /**
     * Optional counterpart: required is false, but the schema is that of T, without the nullable
     * flag optionType would add.
     */
    def readNullable[T](description: String = "", example: JsValue = JsNull, values: Option[Seq[String]] = None)(implicit r: Reads[T], m: SwaggerType[T]): SwaggerReads[Option[T]] = {
      SwaggerReads(fields = Seq(ApiField(fieldName, m.schema, required = false, description = description, values = values.map(_.map(v => (v, v))), example = example)), reads = path.readNullable[T])
    }

  }

  /**
   * Is itself a Reads, so it can be passed wherever Play expects one. Parsing is delegated to the
   * wrapped reads value; the other fields only feed documentation.
   */
  case class SwaggerReads[T](
                              fields: Seq[ApiField],
                              reads: Reads[T],
                              rootSchema: Option[String] = None,
                              httpBodySchemaOverride: Option[JsValue] = None,
                              httpBodyTypeOverride: Option[Type] = None) extends Reads[T] {

    /**
     * Overloads the reads field by parameter list: this method forwards the JSON to the stored
     * reader.
     */
    override def reads(json: JsValue): JsResult[T] = reads.reads(json)

    /**
     * Records H as the body type. Its schema replaces rootSchema and fields in the request body,
     * and its type lets the parameter builder expand H's fields when no field of this reader is
     * documented.
     */
    def withHttpBodyType[H: TypeTag](): SwaggerReads[T] = {
      val tpe = typeOf[H]
      val schema = SwaggerSchema.schemaForType(tpe)
      copy(
        httpBodySchemaOverride = Some(schema),
        httpBodyTypeOverride = Some(tpe)
      )
    }
  }

  object OpenApiSchemaBuilder {

    /**
     * Builds an inline object schema. Each field's schema is extended with enum (the value half of
     * each pair), example and description when present, and the names of required fields are
     * collected in field order.
     */
    def fromApiSchema(schema: ApiSchemaDef): JsObject = {

      val properties = JsObject(
        schema.fields.map { f =>
          val base = f.schema.as[JsObject]

          val withEnum =
            f.values match {
              case Some(vs) if vs.nonEmpty =>
                base ++ Json.obj(
                  "enum" -> JsArray(vs.map(v => JsString(v._1)))
                )
              case _ => base
            }

          val withExample =
            if (f.example != JsNull)
              withEnum + ("example" -> f.example)
            else withEnum

          val withDescription =
            if (f.description.nonEmpty)
              withExample + ("description" -> JsString(f.description))
            else withExample

          f.name -> withDescription
        }
      )

      val required = schema.fields
        .filter(_.required)
        .map(f => JsString(f.name))

      val base = Json.obj(
        "type" -> "object",
        "properties" -> properties
      )

      // The required key is left out when no field is required rather than written as an empty
      // array.
      if (required.nonEmpty)
        base + ("required" -> JsArray(required))
      else base
    }
  }
  /**
   * Builds OpenAPI parameter objects; fields are kept on the same test as isDocumentedField.
   */
  object OpenApiParameterBuilder {

    private def includeField(f: ApiField): Boolean =
      f.description.nonEmpty || f.values.exists(_.nonEmpty) || f.example != JsNull

    def fromSwaggerReads(
                          swaggerReads: SwaggerReads[_],
                          pathParams: Set[String]
                        ): Seq[JsValue] = {

      val direct = swaggerReads.fields.filter(includeField)

      // Applies only when no direct field qualifies and a body type was recorded. One Option layer
      // is stripped and, for a case class, its documented fields become parameters, all optional.
      // Here a field needs a description or enum; an example alone does not qualify in
      // CaseClassSwagger.
      val expandedFromOverride: Seq[ApiField] =
        swaggerReads.httpBodyTypeOverride match {
          case Some(tpe0) if direct.isEmpty =>
            val isOptRoot = tpe0.typeConstructor =:= typeOf[Option[_]].typeConstructor
            val root = if (isOptRoot) tpe0.typeArgs.head else tpe0

            val isCaseClass = root.typeSymbol.isClass && root.typeSymbol.asClass.isCaseClass
            if (!isCaseClass) Seq.empty
            else CaseClassSwagger.apiFieldsFromType(root, allOptional = true)

          case _ => Seq.empty
        }

      // Deduplicates by name, keeping the first occurrence, so a direct field wins over an
      // expanded one of the same name. Output order follows the Map, not field order.
      val mergedFields: Seq[ApiField] = {
        val byName = (direct ++ expandedFromOverride)
          .groupBy(_.name)
          .view
          .mapValues(_.head)
          .toMap
        byName.values.toSeq
      }

      mergedFields.map { field =>

        // E.g. with pathParams Set("name") and fields name and page, name becomes a required path
        // parameter and page a query parameter that keeps its own required flag.
        val inLoc =
          if (pathParams.contains(field.name)) "path"
          else "query"

        val required =
          inLoc match {
            case "path" => true
            case _ => field.required
          }

        val baseSchema0 = field.schema.as[JsObject]
        val baseSchema =
          // A path parameter is always required, so a nullable flag from an Option type is removed
          // from its top-level schema.
          if (inLoc == "path") baseSchema0 - "nullable"
          else baseSchema0

        val withEnum =
          field.values match {
            case Some(values) if values.nonEmpty =>
              baseSchema ++ Json.obj(
                "enum" -> JsArray(values.map(v => JsString(v._1)))
              )
            case _ => baseSchema
          }

        val withExample =
          if (field.example != JsNull)
            withEnum + ("example" -> field.example)
          else withEnum

        Json.obj(
          "name" -> field.name,
          "in" -> inLoc,
          "required" -> required,
          "schema" -> withExample
        ) ++ (
          if (field.description.nonEmpty)
            Json.obj("description" -> JsString(field.description))
          else Json.obj()
          )
      }
    }
  }

  /**
   * Picks the schema in order: the withHttpBodyType schema, then a $ref to rootSchema, then an
   * inline object of the fields that have a description. Enum-only or example-only fields are left
   * out here, although the parameter builder keeps them. The body is always marked required.
   */
  object OpenApiRequestBodyBuilder {

    def fromSwaggerReads(swaggerReads: SwaggerReads[_]): JsObject = {

      val schema: JsValue =
        swaggerReads.httpBodySchemaOverride
          .orElse(
            swaggerReads.rootSchema.map { n =>
              Json.obj("$ref" -> s"#/components/schemas/$n")
            }
          )
          .getOrElse {
            OpenApiSchemaBuilder.fromApiSchema(
              ApiSchemaDef(
                swaggerReads.fields.filter(_.description.nonEmpty)
              )
            )
          }

      Json.obj(
        "required" -> true,
        "content" -> Json.obj(
          "application/json" -> Json.obj(
            "schema" -> schema
          )
        )
      )
    }
  }

  /**
   * Each method returns { path: { method: operation } } with a single 200 JSON response whose
   * schema comes from responseType. The description key is added only when description is Some.
   */
  object OpenApiPathBuilder {

    def get(
             path: String,
             parameters: Seq[JsValue],
             summary: Option[String],
             description: Option[String],
             category: String,
             responseType: SwaggerResponseLike
           ): JsObject =
      Json.obj(
        path -> Json.obj(
          "get" -> (Json.obj(
            "tags" -> JsArray(Seq(JsString(category))),
            "summary" -> summary,
            "parameters" -> parameters,
            "responses" -> Json.obj(
              "200" -> Json.obj(
                "description" -> "OK",
                "content" -> Json.obj(
                  "application/json" -> Json.obj(
                    "schema" -> responseType.schema
                  )
                )
              )
            )
          ) ++ (if (description.nonEmpty) Json.obj("description" -> description) else Json.obj()))
        )
      )

    /**
     * method is lower-cased, so "POST" yields the key "post", and a requestBody is built from
     * request.
     */
    def otherMethod(
                     method: String,
                     path: String,
                     parameters: Seq[JsValue],
                     summary: Option[String],
                     category: String,
                     description: Option[String],
                     request: SwaggerReads[_],
                     responseType: SwaggerResponseLike
                   ): JsObject =
      Json.obj(
        path -> Json.obj(
          method.toLowerCase -> (Json.obj(
            "tags" -> JsArray(Seq(JsString(category))),
            "summary" -> summary,
            "parameters" -> parameters,
            "requestBody" -> OpenApiRequestBodyBuilder.fromSwaggerReads(request),
            "responses" -> Json.obj(
              "200" -> Json.obj(
                "description" -> "OK",
                "content" -> Json.obj(
                  "application/json" -> Json.obj(
                    "schema" -> responseType.schema
                  )
                )
              )
            )
          ) ++ (if (description.nonEmpty) Json.obj("description" -> description) else Json.obj()))
        )
      )
  }

  /**
   * Type class giving the schema for a field read through SwaggerPath; its instances live in the
   * companion, so they are found without an import.
   */
  trait SwaggerType[T] {
    def schema: JsValue
  }

  object SwaggerType {

    implicit val stringType: SwaggerType[String] =
      new SwaggerType[String] { def schema = Json.obj("type" -> "string") }

    implicit val booleanType: SwaggerType[Boolean] =
      new SwaggerType[Boolean] { def schema = Json.obj("type" -> "boolean") }

    implicit val intType: SwaggerType[Int] =
      new SwaggerType[Int] { def schema = Json.obj("type" -> "integer") }

    implicit val longType: SwaggerType[Long] =
      new SwaggerType[Long] {
        def schema = Json.obj("type" -> "integer", "format" -> "int64")
      }

    implicit val doubleType: SwaggerType[Double] =
      new SwaggerType[Double] {
        def schema = Json.obj("type" -> "number")
      }

    implicit val jodaDateTimeType: SwaggerType[DateTime] =
      new SwaggerType[DateTime] {
        def schema = Json.obj("type" -> "integer", "format" -> "int64")
      }

    /**
     * Composes with the other instances: Seq[Option[Long]] yields an array whose items are
     * {"type":"integer","format":"int64","nullable":true}.
     */
    implicit def seqType[T](implicit st: SwaggerType[T]): SwaggerType[Seq[T]] =
      new SwaggerType[Seq[T]] {
        def schema = Json.obj("type" -> "array", "items" -> st.schema)
      }

    implicit def optionType[T](implicit st: SwaggerType[T]): SwaggerType[Option[T]] =
      new SwaggerType[Option[T]] {
        def schema = st.schema.as[JsObject] + ("nullable" -> JsBoolean(true))
      }

    /**
     * Fallback for other types with a TypeTag: each schema call registers the type and returns a
     * $ref by simple name.
     */
    implicit def caseClassType[T: TypeTag]: SwaggerType[T] =
      new SwaggerType[T] {
        def schema = {
          SwaggerRegistry.ensureRegistered(typeOf[T])
          Json.obj("$ref" -> s"#/components/schemas/${typeOf[T].typeSymbol.name}")
        }
      }
  }

  /**
   * Builds registered component schemas and examples from case classes. Only accessors with a
   * description or an ApiEnum count as documented here; an example annotation alone does not
   * include a field.
   */
  object CaseClassSwagger {

    private def hasDoc(m: MethodSymbol): Boolean =
      descriptionOf(m).nonEmpty || enumInfoOf(m).nonEmpty

    /**
     * Properties are gathered into a Map, and no required list is produced. Field schemas go
     * through SwaggerSchema, which registers nested case classes recursively. For enum values
     * ("A", "B") with descriptions ("first", "second"), the property gains enum ["A","B"] and
     * x-enum-descriptions {"A":"first","B":"second"}.
     */
    def schemaFromType(tpe: Type): JsValue = {
      val props = tpe.decls.collect {
        case m: MethodSymbol if m.isCaseAccessor && hasDoc(m) =>
          val name = m.name.toString
          val baseSchema =
            SwaggerSchema.schemaForType(m.returnType).as[JsObject]

          val desc = descriptionOf(m)
          val withDesc =
            if (desc.nonEmpty)
              baseSchema + ("description" -> JsString(desc))
            else baseSchema

          val withEnum =
            enumInfoOf(m) match {
              case Some(vals) if vals.nonEmpty =>
                withDesc ++ Json.obj(
                  "enum" -> JsArray(vals.map(v => JsString(v._1))),
                  "x-enum-descriptions" -> JsObject(
                    vals.map { case (k, v) => k -> JsString(v) }
                  )
                )
              case _ => withDesc
            }

          val ex = exampleOf(m)
          val withExample =
            if (ex != JsNull) withEnum + ("example" -> ex)
            else withEnum

          name -> withExample
      }.toMap

      Json.obj("type" -> "object", "properties" -> JsObject(props))
    }

    /**
     * Types whose example is being built: a type met again inside its own example (directly or
     * through other types) gives an empty object instead of recursing without end.
     */
    private val examplesInProgress: mutable.Set[String] = mutable.Set.empty

    /**
     * A field's annotated example is used as is; otherwise one is derived from its type, which may
     * recurse into nested case classes. E.g. for documented fields A(b: B) and B(a: Option[A]),
     * A's example is {"b":{"a":{}}}, because A is still in progress when B reaches it. The finally
     * removes the entry even on failure, so later calls build the example afresh.
     */
    def exampleForType(tpe: Type): JsValue = {
      if (!examplesInProgress.add(tpe.typeSymbol.fullName)) return Json.obj()
      val objFields = try tpe.decls.collect {
        case m: MethodSymbol if m.isCaseAccessor && hasDoc(m) =>
          val name = m.name.toString
          val ex = exampleOf(m)
          val value =
            if (ex != JsNull) ex
            else SwaggerSchema.exampleForType(m.returnType)
          name -> value
      }.toMap finally examplesInProgress -= tpe.typeSymbol.fullName

      JsObject(objFields)
    }

    /**
     * Produces parameter-style fields for a case class; values is None when the accessor has no
     * ApiEnum. Option is detected by the constructor's full name.
     */
    def apiFieldsFromType(tpe: Type, allOptional: Boolean): Seq[ApiField] = {
      tpe.decls.collect {
        case m: MethodSymbol if m.isCaseAccessor && hasDoc(m) =>
          val name = m.name.toString
          val isOpt = m.returnType.typeConstructor.typeSymbol.fullName == "scala.Option"
          ApiField(
            name = name,
            schema = SwaggerSchema.schemaForType(m.returnType),
            required = if (allOptional) false else !isOpt,
            description = descriptionOf(m),
            values = enumInfoOf(m),
            example = exampleOf(m)
          )
      }.toSeq
    }
  }

  /**
   * Stores component schemas keyed by simple type name. Two types with the same simple name in
   * different packages share one entry, and the first one registered is kept.
   */
  object SwaggerRegistry {

    private var schemas: Map[String, JsValue] = Map.empty
    private val inProgress: mutable.Set[String] = mutable.Set.empty

    private def isPlayJsonType(tpe: Type): Boolean =
      tpe.typeSymbol.fullName.startsWith("play.api.libs.json.")

    private def isPrimitive(tpe: Type): Boolean =
      Seq(
        typeOf[String],
        typeOf[Int],
        typeOf[Long],
        typeOf[Double],
        typeOf[Boolean],
        typeOf[DateTime]
      ).exists(tpe =:= _)

    private def isOptionType(tpe: Type): Boolean =
      tpe.typeConstructor =:= typeOf[Option[_]].typeConstructor

    private def isSeqType(tpe: Type): Boolean =
      tpe <:< typeOf[Seq[_]]

    /**
     * Strips nested Option and Seq layers, so Option[Seq[T]] unwraps to T.
     */
    private def unwrap(tpe: Type): Type = {
      if (isOptionType(tpe) || isSeqType(tpe))
        unwrap(tpe.typeArgs.head)
      else
        tpe
    }

    /**
     * Registers a type at most once. If building the schema or example throws, nothing is stored
     * and the in-progress mark is still cleared. The example is attached only when it is a
     * non-empty object.
     */
    def ensureRegistered(tpe0: Type): Unit = {
      val tpe = unwrap(tpe0)
      val name = tpe.typeSymbol.name.toString

      if (isPlayJsonType(tpe)) return
      if (isPrimitive(tpe)) return

      if (!schemas.contains(name) && !inProgress.contains(name)) {
        // Marking the name before building lets a type reached again through its own fields, e.g.
        // A with a field Seq[A], return at once; the caller still emits its $ref.
        inProgress += name

        try {
          val schema =
            CaseClassSwagger.schemaFromType(tpe)

          val example =
            CaseClassSwagger.exampleForType(tpe)

          val withExample =
            example match {
              case JsObject(fields) if fields.nonEmpty =>
                schema.as[JsObject] + ("example" -> example)
              case _ => schema
            }

          schemas += name -> withExample
        } finally {
          inProgress -= name
        }
      }
    }

    /**
     * Entries under these simple names stay in the map but are left out of the output.
     */
    def allSchemas: JsObject =
      JsObject(schemas.filterNot { case (k, _) =>
        Set("Option", "Some", "None", "JsObject").contains(k)
      })
  }

  /**
   * Public schema generator used by responses, body overrides and component building. Unlike the
   * private SwaggerUtil.schemaForType, every Option layer adds nullable, and play-json types are
   * checked first.
   */
  object SwaggerSchema {
    private def isOptionType(tpe: Type): Boolean =
      tpe.typeConstructor =:= typeOf[Option[_]].typeConstructor

    private def isSeqType(tpe: Type): Boolean =
      tpe <:< typeOf[Seq[_]]

    private def isPlayJsonType(tpe: Type): Boolean =
      tpe.typeSymbol.fullName.startsWith("play.api.libs.json.")

    private def isPrimitive(tpe: Type): Boolean =
      Seq(
        typeOf[String],
        typeOf[Int],
        typeOf[Long],
        typeOf[Double],
        typeOf[Boolean],
        typeOf[DateTime]
      ).exists(tpe =:= _)

    private def primitiveSchema(tpe: Type): JsValue = {
      if (tpe =:= typeOf[String]) Json.obj("type" -> "string")
      else if (tpe =:= typeOf[Int]) Json.obj("type" -> "integer")
      else if (tpe =:= typeOf[Long]) Json.obj("type" -> "integer", "format" -> "int64")
      else if (tpe =:= typeOf[Double]) Json.obj("type" -> "number")
      else if (tpe =:= typeOf[Boolean]) Json.obj("type" -> "boolean")
      else if (tpe =:= typeOf[DateTime]) Json.obj("type" -> "integer", "format" -> "int64")
      else Json.obj("type" -> "string")
    }

    /**
     * E.g. for Option[Seq[Long]], the Option branch recurses into Seq[Long], which gives an array
     * of int64 integers, and then adds nullable: {"type":"array","items":{...},"nullable":true}.
     */
    def schemaForType(tpe: Type): JsValue = {
      if (isPlayJsonType(tpe)) return Json.obj("type" -> "object")

      if (isOptionType(tpe)) {
        val inner = tpe.typeArgs.head
        val base = schemaForType(inner).as[JsObject]
        base + ("nullable" -> JsBoolean(true))
      } else if (isSeqType(tpe)) {
        val inner = tpe.typeArgs.head
        val itemSchema = schemaForType(inner)
        Json.obj("type" -> "array", "items" -> itemSchema)
      } else if (isPrimitive(tpe)) {
        primitiveSchema(tpe)
      } else {
        SwaggerRegistry.ensureRegistered(tpe)
        Json.obj("$ref" -> s"#/components/schemas/${tpe.typeSymbol.name}")
      }
    }

    /**
     * Strips every Option layer, wraps a Seq's item example in a one-element array and uses fixed
     * placeholders for primitives, so Option[Seq[Int]] gives [0]. play-json types give {}.
     */
    def exampleForType(tpe: Type): JsValue = {
      var t = tpe
      while (isOptionType(t)) t = t.typeArgs.head

      if (isSeqType(t)) {
        val inner = t.typeArgs.head
        JsArray(Seq(exampleForType(inner)))
      } else if (isPrimitive(t)) {
        if (t =:= typeOf[String]) JsString("string")
        else if (t =:= typeOf[Int]) JsNumber(0)
        else if (t =:= typeOf[Long]) JsNumber(0)
        else if (t =:= typeOf[Double]) JsNumber(0)
        else if (t =:= typeOf[Boolean]) JsBoolean(false)
        else if (t =:= typeOf[DateTime]) JsNumber(0)
        else JsNull
      } else if (isPlayJsonType(t)) {
        Json.obj()
      } else {
        // Registers first, so a type that appears only inside an example still gets its component.
        SwaggerRegistry.ensureRegistered(t)
        CaseClassSwagger.exampleForType(t)
      }
    }
  }
}
