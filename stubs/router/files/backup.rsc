# configuration script of the router stand-in
identity stand-in
address 192.0.2.1/24 interface=ether1
address 198.51.100.1/24 interface=ether2
