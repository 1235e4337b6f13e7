/*
 * Declares an empty marker trait with no members to implement.
 */
package fr.belrabex.rabbitmq.api

trait Producer
