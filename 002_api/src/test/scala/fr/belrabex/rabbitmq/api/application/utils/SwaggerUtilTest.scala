/*
 * Tests how annotated reads and case classes turn into OpenAPI parameters, request bodies and
 * component schemas. A field reaches the document only if it has a description or an annotation,
 * and a route path decides whether an id is a required path parameter or an optional query one.
 * Component schemas are registered in SwaggerRegistry only when a SwaggerResponse schema is built,
 * so the lookups in the last test follow those calls.
 */
package fr.belrabex.rabbitmq.api.application.utils

import fr.belrabex.rabbitmq.api.application.utils.SwaggerUtil._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import scala.annotation.meta.getter

case class TestFilter(@(ApiDescription @getter)("Code") @(ApiExampleString @getter)("X1") code: Option[String],
                      @(ApiEnum @getter)(Array("A", "B"), Array("Actif")) state: String, hidden: Int)

object TestFilter { implicit val format: Format[TestFilter] = Json.format[TestFilter] }

/**
 * A self-referencing type that checks how building the example stops on recursion.
 */
case class TestNode(@(ApiDescription @getter)("Parent") parent: Option[TestNode])

class SwaggerUtilTest {
  /**
   * Gives id a description "Id" and an example 1. user has neither, so it is left out of every
   * parameter list and body below.
   */
  private val id = SwaggerPath(JsPath \ "id").readNullable[Int]("Id", JsNumber(1))
  private val user = SwaggerPath(JsPath \ "user").read[String]()
  private def params(r: SwaggerReads[_], path: String) = OpenApiParameterBuilder.fromSwaggerReads(r, OpenApiPathUtil.pathParamNames(path)).toSet
  private def body(r: SwaggerReads[_]) = OpenApiRequestBodyBuilder.fromSwaggerReads(r) \ "content" \ "application/json" \ "schema"

  @Test def documentedFieldsArePathOrQueryParameters(): Unit = {
    assertEquals("/st/{id}/data/{d}", OpenApiPathUtil.toOpenApiPath("/st/:id/data/:d"))
    val idParam = Json.obj("name" -> "id", "in" -> "path", "required" -> true, "schema" -> Json.obj("type" -> "integer", "example" -> 1), "description" -> "Id")
    assertEquals(Set(idParam), params(id and user, "/st/:id"))
    // Without ":id" in the path, the same field becomes a query parameter with required false.
    assertEquals(Set(idParam ++ Json.obj("in" -> "query", "required" -> false)), params(id and user, "/st"))
    // An optional body type spreads its described fields into query parameters. hidden is dropped,
    // and the enum descriptions are not carried over.
    val expanded = user and user.withHttpBodyType[Option[TestFilter]]()
    assertEquals(Set(Json.obj("name" -> "code", "in" -> "query", "required" -> false, "description" -> "Code",
      "schema" -> Json.obj("type" -> "string", "nullable" -> true, "example" -> "X1")),
      Json.obj("name" -> "state", "in" -> "query", "required" -> false, "schema" -> Json.obj("type" -> "string", "enum" -> Seq("A", "B")))),
      params(expanded, "/st"))
    // With a path id and a non-optional body type, no TestFilter field is spread into parameters.
    assertEquals(Set(idParam), params(id and user.withHttpBodyType[TestFilter](), "/st/:id"))
  }

  @Test def requestBodyIsTheOverrideThenTheRootSchemaThenTheDescribedFields(): Unit = {
    val ref = Json.obj("$ref" -> "#/components/schemas/TestFilter")
    // The order of precedence is: a body type override gives a $ref, with nullable for an Option,
    // then an annotated case class gives a plain $ref, and otherwise an object of the described
    // fields is built.
    assertEquals(ref + ("nullable" -> JsTrue), body((id and user).withHttpBodyType[Option[TestFilter]]()).get)
    assertEquals(ref, body(SwaggerReads.fromAnnotatedCaseClass[TestFilter]()).get)
    assertEquals(Json.obj("type" -> "object", "properties" -> Json.obj("id" -> Json.obj("type" -> "integer", "example" -> 1, "description" -> "Id"))),
      body(id and user).get)
  }

  @Test def annotatedCaseClassesGiveTheirDocumentedFieldsAsComponents(): Unit = {
    // Building the schema is what registers TestFilter, so this call must come before the lookup.
    SwaggerResponse[TestFilter]().schema
    // B gets an empty description because only one was given. The example takes "X1" from the
    // annotation, and state, which has no example, falls back to "string".
    assertEquals(Json.obj("type" -> "object", "properties" -> Json.obj(
      "code" -> Json.obj("type" -> "string", "nullable" -> true, "description" -> "Code", "example" -> "X1"),
      "state" -> Json.obj("type" -> "string", "enum" -> Seq("A", "B"), "x-enum-descriptions" -> Json.obj("A" -> "Actif", "B" -> ""))),
      "example" -> Json.obj("code" -> "X1", "state" -> "string")), (SwaggerRegistry.allSchemas \ "TestFilter").get)
    SwaggerResponse[TestNode]().schema
    // The recursive parent example ends as an empty object.
    assertEquals(Json.obj("parent" -> Json.obj()), (SwaggerRegistry.allSchemas \ "TestNode" \ "example").get)
  }
}
