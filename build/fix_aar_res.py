#!/usr/bin/env python3
"""Rewrites newer resource syntax in an unpacked AAR's res folder (a copy under target/) into what
aapt 1 reads, keeping its meaning: <id name> -> <item type="id">, no format= on re-declared android:
attrs, percent dimens -> fraction items, @id/ -> @+id/ in layouts, <macro> values inlined."""
import os, re, sys

res = sys.argv[1]
macros, fractions = {}, set()
for d, _, fs in os.walk(res):
    for f in fs:
        if f.endswith('.xml'):
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(d, f), encoding='utf-8').read()):
                macros[m.group(1)] = m.group(2).strip()
            for m in re.finditer(r'<dimen name="([^"]+)">[-0-9.]+%</dimen>', open(os.path.join(d, f), encoding='utf-8').read()):
                fractions.add(m.group(1))
for d, _, fs in os.walk(res):
    for f in fs:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(d, f)
        s = t = open(p, encoding='utf-8').read()
        folder = os.path.basename(d)
        if folder.startswith('values'):
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
            t = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', t)
            t = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>', r'<item name="\1" type="fraction">\2</item>', t)
            t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
        if folder.startswith('layout'):
            t = re.sub(r'"@id/', '"@+id/', t)
        for k in fractions:
            t = t.replace('@dimen/' + k + '<', '@fraction/' + k + '<').replace('@dimen/' + k + '"', '@fraction/' + k + '"')
        for k, v in macros.items():
            t = t.replace('@macro/' + k, v)
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)
