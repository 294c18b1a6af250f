#!/usr/bin/env python3
"""Finds the largest set of src/main/java files that compiles together, and writes it into pom.xml
(Kotlin: <sourceDirs> after <!-- KOTLIN-SOURCES -->; Java: <excludes> after <!-- JAVA-EXCLUDES -->).
Run from the root of a checkout (a worktree). Prints the files that joined or left the build.
  buildset.py            fixpoint from an empty exclusion list
  buildset.py --keep F   never exclude F (repeatable): its errors then fail the run, so you see them
"""
import os, re, subprocess, sys
root = subprocess.run(['git','rev-parse','--show-toplevel'],capture_output=True,text=True).stdout.strip()
os.chdir(root)
keep = set(a for i,a in enumerate(sys.argv) if i>0 and sys.argv[i-1]=='--keep')
src = os.path.join(root,'src/main/java')
files = sorted(os.path.relpath(os.path.join(d,f),src) for d,_,fs in os.walk(src) for f in fs if f.endswith(('.java','.kt')))

def current_excl():
    pom = open('pom.xml').read()
    kt_in = set(re.findall(r'<sourceDir>\$\{project.basedir\}/src/main/java/(\S+?\.kt)</sourceDir>', pom))
    j_out = set(re.findall(r'<exclude>(\S+?)</exclude>', pom))
    return set(f for f in files if (f.endswith('.kt') and f not in kt_in) or (f.endswith('.java') and f in j_out))

def write(excl):
    pom = open('pom.xml').read()
    kt = [f for f in files if f.endswith('.kt') and f not in excl]
    jx = [f for f in files if f.endswith('.java') and f in excl]
    ktxml = ''.join('                <sourceDir>${project.basedir}/src/main/java/%s</sourceDir>\n' % f for f in kt)
    jxml = ''.join('                <exclude>%s</exclude>\n' % f for f in jx)
    pom = re.sub(r'(<!-- KOTLIN-SOURCES -->\n)(.*?)(              </sourceDirs>)', lambda m: m.group(1)+ktxml+m.group(3), pom, flags=re.S)
    pom = re.sub(r'(<!-- JAVA-EXCLUDES -->\n)(.*?)(              </excludes>)', lambda m: m.group(1)+jxml+m.group(3), pom, flags=re.S)
    open('pom.xml','w').write(pom)

pkgdirs = set(os.path.dirname(f) for f in files)
for stub in ('stubs/firebase/java', 'stubs/sqlcipher/java', 'stubs/vision/java'):
    for d, _, fs in os.walk(stub):
        if any(f.endswith('.java') for f in fs):
            pkgdirs.add(os.path.relpath(d, stub))

def clean_classes():
    # stale classes of an earlier round would let a file compile against a class no longer built
    import glob
    for d in pkgdirs:
        for c in glob.glob(os.path.join('target/classes', d, '*.class')):
            os.remove(c)

before = current_excl()
excl = set()
for rnd in range(30):
    write(excl)
    clean_classes()
    out = subprocess.run(['mvn','-B','-o','-q','compile'],capture_output=True,text=True).stdout
    bad = set(re.findall(r'^\[ERROR\] /\S*?/src/main/java/(\S+?\.(?:java|kt))', out, flags=re.M))
    if not bad and 'BUILD FAILURE' not in out and '[ERROR]' not in out and '--strict' not in sys.argv:
        break
    if not bad and 'BUILD FAILURE' not in out and '[ERROR]' not in out:
        # --strict: Kotlin reads all Java sources, so also leave out Kotlin files that name a Java class
        # javac does not build (by import, or by simple name within the same package)
        tainted = set()
        for f in files:
            if not f.endswith('.kt') or f in excl or f in keep:
                continue
            text = open(os.path.join(src, f)).read()
            pkg = os.path.dirname(f)
            for j in excl:
                if not j.endswith('.java'):
                    continue
                cls = j[:-5]
                name = os.path.basename(cls)
                if re.search(r'^import\s+' + re.escape(cls.replace('/', '.')) + r'\b', text, re.M) or \
                        (os.path.dirname(j) == pkg and re.search(r'\b' + re.escape(name) + r'\b', text)):
                    tainted.add(f)
                    break
        if not tainted:
            break
        excl |= tainted
        print('round %d: %d out (Kotlin naming out-of-build Java)' % (rnd+1, len(excl)), flush=True)
        continue
    new = bad - excl - keep
    if not new:
        print(out[-6000:]); print('STUCK: errors in kept or already excluded files'); sys.exit(1)
    excl |= new
    print('round %d: %d out' % (rnd+1, len(excl)), flush=True)
print('joined:', sorted(before - excl))
print('left:', sorted(excl - before))
print('%d of %d files in the build' % (len(files)-len(excl), len(files)))
