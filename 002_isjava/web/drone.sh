#!/bin/sh
# Lists the Java VMs of this system for the installer applet: a count, then "YES <path>" for
# each VM that one of the version:vendor:os arguments matches as IsjVersion matches it,
# "NO <path>" for the others.
vms=
for j in $(command -v java) /usr/lib/jvm/*/bin/java /usr/java/*/bin/java; do
  [ -x "$j" ] || continue
  j=$(readlink -f "$j")
  case " $vms " in *" $j "*) ;; *) vms="$vms $j" ;; esac
done
echo $(echo $vms | wc -w)
for j in $vms; do
  props=$("$j" -XshowSettings:properties -version 2>&1)
  version=$(echo "$props" | sed -n 's/^ *java\.version = //p')
  vendor=$(echo "$props" | sed -n 's/^ *java\.vendor = //p')
  os=$(echo "$props" | sed -n 's/^ *os\.name = //p')
  answer=NO
  for a in "$@"; do
    v=${a%%:*}; rest=${a#*:}; ve=${rest%%:*}; o=${rest#*:}
    # A VM that did not run matches nothing; 1.1 and 1.2 need the AWT event classes of 1.1 on.
    case $v in
      1.0*|A*) [ -n "$version" ] || continue ;;
      1.1*|1.2*) case $version in ''|1.0*) continue ;; esac ;;
      *) continue ;;
    esac
    [ "$ve" = A ] || case $vendor in "$ve"*) ;; *) continue ;; esac
    [ "$o" = A ] || case $os in "$o"*) ;; *) continue ;; esac
    answer=YES
  done
  echo "$answer $j"
done
