package com.zalberen.common

/** A receipt as the merchant's page hands it to PrintInterface.print. */
object Receipts {
    /**
     * Tests remove the address key from this text to check the missing-key toast.
     */
    const val JSON = """{"tokenNo":"Token 7","merchant":"Corner Cafe","address":"1 Main St",
        "invoiceNo":"INV#42","date":"2026-12-12","header1":"Item","header2":"Qty","header3":"Price",
        "orderItems":[{"name":"Tea","quantity":"2","price":"3.00"}],
        "subTotal":"Subtotal 3.00","tax":"Tax 0.30","total":"Total 3.30"}"""
}
