#!/usr/bin/env python3
"""Copies src/main/res to target/res and writes values/public.xml (plus ids for every R.id name)
there, so that aapt gives each resource the id that src/main/java/.../R.java holds."""
import os, re, shutil, sys
import xml.etree.ElementTree as ET

R_JAVA = 'src/main/java/com/mirevo/application/R.java'
SRC, DST = 'src/main/res', (sys.argv[1:] or ['target/res'])[0]
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer',
              'bool': 'bool', 'style': 'style', 'attr': 'attr', 'array': 'array',
              'string-array': 'array', 'integer-array': 'array', 'plurals': 'plurals'}

r_ids, kind = {}, None
for line in open(R_JAVA, encoding='utf-8'):
    m = re.search(r'public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r'public static final int (\w+) = (\d+);', line)
    if m and kind != 'styleable':
        r_ids[(kind, m.group(1))] = int(m.group(2))

shutil.rmtree(DST, ignore_errors=True)
shutil.copytree(SRC, DST)
defined = set()
for folder in os.listdir(DST):
    rtype = folder.split('-')[0]
    for name in os.listdir(os.path.join(DST, folder)):
        if rtype != 'values':
            defined.add((rtype, name.split('.')[0]))
            continue
        for el in ET.parse(os.path.join(DST, folder, name)).getroot():
            if el.tag == 'declare-styleable':
                defined.update(('attr', a.get('name')) for a in el if ':' not in a.get('name'))
            elif el.tag == 'item' and el.get('type'):
                defined.add((el.get('type'), el.get('name')))
            elif el.tag in VALUE_TAGS:
                defined.add((VALUE_TAGS[el.tag], el.get('name')))

values = os.path.join(DST, 'values')
os.makedirs(values, exist_ok=True)
id_names = sorted(n for (t, n) in r_ids if t == 'id')
with open(os.path.join(values, 'zz_r_ids.xml'), 'w', encoding='utf-8') as f:
    f.write('<resources>\n')
    f.writelines('    <item type="id" name="%s"/>\n' % n for n in id_names)
    f.write('</resources>\n')
defined.update(('id', n) for n in id_names)
with open(os.path.join(values, 'zz_public.xml'), 'w', encoding='utf-8') as f:
    f.write('<resources>\n')
    for rtype, name in sorted(defined):
        rid = r_ids.get((rtype, name.replace('.', '_')))
        if rid is not None:
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (rtype, name, rid))
    f.write('</resources>\n')
