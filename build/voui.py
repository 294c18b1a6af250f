#!/usr/bin/env python3
"""Writes src/main/res/raw/voui.bin, the vendor table that app/vendor/VendorLookup reads, from the
IEEE's public list of MAC address blocks (MA-L) as Debian's ieee-data package installs it
(/usr/share/ieee-data/oui.csv). One 7-byte record per block whose owner is one of VendorLookup's
vendorNames: the block's 3 bytes, 3 bytes that the lookup skips (0), and the name's index.
A name matches an owner when both read the same without punctuation, case and the word "co", or
else without their company-form words (inc, ltd, corp...). Run from the project's folder:
    python3 build/voui.py [OUI-CSV]"""
import csv
import re
import sys

FORMS = {"inc", "ltd", "corp", "corporation", "co", "limited", "llc", "gmbh", "ag", "sa", "sas",
         "oy", "ab", "company", "plc", "bv", "srl", "spa", "kk"}


def words(name):
    name = name.replace("&amp;", "&").lower()
    return [w for w in re.split(r"[^a-z0-9&+-]+", name) if w]


def exact(name):
    return " ".join(w for w in words(name) if w != "co")


def bare(name):
    return " ".join(w for w in words(name) if w not in FORMS)


def main():
    source = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/ieee-data/oui.csv"
    kotlin = open("src/main/java/app/vendor/VendorLookup.kt", encoding="utf-8").read()
    names = {int(i): n for i, n in re.findall(r'vendorNames\.put\((\d+), "(.*)"\)', kotlin)}
    by_exact, by_bare = {}, {}
    for index, name in sorted(names.items()):
        by_exact.setdefault(exact(name), index)
        by_bare.setdefault(bare(name), index)
    records = []
    with open(source, encoding="utf-8") as f:
        for row in csv.DictReader(f):
            if row["Registry"] != "MA-L":
                continue
            owner = row["Organization Name"]
            index = by_exact.get(exact(owner), by_bare.get(bare(owner)))
            if index is not None:
                records.append(bytes.fromhex(row["Assignment"]) + bytes(3) + bytes([index]))
    records.sort()
    with open("src/main/res/raw/voui.bin", "wb") as out:
        out.write(b"".join(records))
    print("%d blocks of %d of %d vendors" % (len(records), len({r[6] for r in records}), len(names)))


if __name__ == "__main__":
    main()
