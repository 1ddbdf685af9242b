"""Copies the unpacked AARs' res folders, mending what Debian's aapt (version 1) can't read:
<id name="x"/> in values, attrs listed twice in one declare-styleable, android: attrs redeclared with a format,
and layouts that name an id with @id/ before any file declares it."""
import os, re, shutil, sys

src, dst = sys.argv[1], sys.argv[2]

def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    def styleable(m):
        body = m.group(0)
        attrs = [(re.search(r'name="([^"]+)"', a.group(1)).group(1), a)
                 for a in re.finditer(r'<attr\s([^>]*?)(/>|>.*?</attr>)', body, flags=re.S)]
        keep = {}
        for name, a in attrs:
            if name not in keep or ('format=' in a.group(0) and 'format=' not in keep[name].group(0)):
                keep[name] = a
        for name, a in reversed(attrs):
            text = a.group(0)
            if keep[name] is not a:
                text = ''
            elif name.startswith('android:'):
                text = re.sub(r'\s+format="[^"]*"', '', text)
            body = body[:a.start()] + text + body[a.end():]
        return body
    return re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, text, flags=re.S)

for name in sorted(os.listdir(src)):
    res = os.path.join(src, name, 'res')
    out = os.path.join(dst, name, 'res')
    if not os.path.isdir(res) or os.path.isdir(out):
        continue
    shutil.copytree(res, out)
    for root, _, files in os.walk(out):
        for f in files:
            p = os.path.join(root, f)
            if not f.endswith('.xml'):
                continue
            text = open(p, encoding='utf-8').read()
            kind = os.path.basename(root)
            if kind.startswith('values'):
                new = fix_values(text)
            else:
                new = text.replace('"@id/', '"@+id/')
            if new != text:
                open(p, 'w', encoding='utf-8').write(new)
